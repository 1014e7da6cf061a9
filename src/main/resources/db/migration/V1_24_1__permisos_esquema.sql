-- Permisos del esquema para los roles y cuentas de la instalación (src/main/resources/db/instalacion.sql):
-- los que SchemaDialog retira al borrar el esquema (DatabaseAdmin.dropSchema) y BackupPanel vuelve a aplicar.
-- Si el servidor no tiene esos roles (instalación sin preparar) no se concede nada.
SET @tcap_roles = (SELECT COUNT(*) FROM mysql.user WHERE user IN ('TCapUser', 'TCapManager', 'backupuser'));

SET @tcap_sql = IF(@tcap_roles = 3, 'GRANT SELECT, INSERT, UPDATE, DELETE, CREATE VIEW, TRIGGER ON `${flyway:defaultSchema}`.* TO `TCapUser`', 'DO 0');
PREPARE tcap_permiso FROM @tcap_sql;
EXECUTE tcap_permiso;
DEALLOCATE PREPARE tcap_permiso;

SET @tcap_sql = IF(@tcap_roles = 3, 'GRANT SELECT, INSERT, UPDATE, DELETE, CREATE, DROP, INDEX, ALTER, CREATE TEMPORARY TABLES, LOCK TABLES, CREATE VIEW, SHOW VIEW, CREATE ROUTINE, ALTER ROUTINE, EVENT, TRIGGER ON `${flyway:defaultSchema}`.* TO `TCapManager` WITH GRANT OPTION', 'DO 0');
PREPARE tcap_permiso FROM @tcap_sql;
EXECUTE tcap_permiso;
DEALLOCATE PREPARE tcap_permiso;

SET @tcap_sql = IF(@tcap_roles = 3, 'GRANT INSERT, CREATE ON `${flyway:defaultSchema}`.* TO `backupuser`@`%`', 'DO 0');
PREPARE tcap_permiso FROM @tcap_sql;
EXECUTE tcap_permiso;
DEALLOCATE PREPARE tcap_permiso;
