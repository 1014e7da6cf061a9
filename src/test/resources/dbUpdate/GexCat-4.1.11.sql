-- Actualización de prueba de la base de datos anterior (4.1.10 -> 4.1.11): aviso por correo a los alumnos
ALTER TABLE alumno ADD COLUMN es_enviar_correo CHAR(1) DEFAULT 'T' NOT NULL;
UPDATE alumno SET es_enviar_correo = 'F' WHERE observaciones = 'Repetidor';
