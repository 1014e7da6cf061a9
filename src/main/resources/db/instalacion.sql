-- TCap: preparación del servidor MariaDB (la hace la instalación del producto, no el programa).
-- Roles y cuentas que el programa concede y comprueba. Se puede ejecutar varias veces:
--   mariadb -h 127.0.0.1 -P 3306 -u root -p < src/main/resources/db/instalacion.sql
-- Los permisos de cada esquema tcap* los concede la migración V1_24_1 al crearlo.

-- Docentes: cada cuenta creada por el programa recibe este rol por defecto
CREATE ROLE IF NOT EXISTS TCapUser;
-- "Conectar BD" (DatabaseConnectPanel) lista con la cuenta del docente los administradores (DatabaseAdmin.listManagers)
GRANT SELECT (User, is_role, default_role) ON mysql.user TO TCapUser;

-- Administradores de cuentas y esquemas (DatabaseUsersDialog, SchemaDialog)
CREATE ROLE IF NOT EXISTS TCapManager;
GRANT SELECT, UPDATE ON mysql.* TO TCapManager;
GRANT CREATE USER ON *.* TO TCapManager;
GRANT SELECT, INSERT, UPDATE, DELETE, CREATE, DROP, INDEX, ALTER, CREATE TEMPORARY TABLES, LOCK TABLES, CREATE VIEW,
	SHOW VIEW, CREATE ROUTINE, ALTER ROUTINE, EVENT, TRIGGER ON `tcap%`.* TO TCapManager WITH GRANT OPTION;

-- Copias de seguridad (BackupPanel: mariadb-dump y mariadb; vuelve a aplicar los permisos tras restaurar)
CREATE USER IF NOT EXISTS 'backupuser'@'%' IDENTIFIED BY 'CHANGE_ME';
GRANT SELECT, INSERT, UPDATE, DELETE, CREATE, DROP, RELOAD, INDEX, ALTER, SHOW DATABASES, CREATE TEMPORARY TABLES,
	LOCK TABLES, CREATE VIEW, SHOW VIEW, CREATE ROUTINE, ALTER ROUTINE, EVENT, TRIGGER, CREATE USER, SET USER ON *.* TO 'backupuser'@'%' WITH GRANT OPTION;

-- Administrador de las cuentas (su nombre contiene "tcapadmin"); cambiar la clave tras instalar
CREATE USER IF NOT EXISTS 'tcapadmin'@'%' IDENTIFIED BY 'Tcap.Admin1';
GRANT TCapManager TO 'tcapadmin'@'%';
GRANT TCapUser TO 'tcapadmin'@'%' WITH ADMIN OPTION;
SET DEFAULT ROLE TCapManager FOR 'tcapadmin'@'%';
