-- El registro de auditoría de usuario_grupo guarda el usuario en usuario_grupo_id: un usuario que entra en (o sale de)
-- varios grupos en la misma sentencia deja varias filas con el mismo usuario, tipo y marca de tiempo, que la clave
-- primaria rechazaba (no se podía guardar un usuario con dos grupos ni borrarlo). La clave pasa a ser un índice.
alter table usuario_grupo_audit_log drop primary key, add index usuario_grupo_audit_log_usuario (usuario_grupo_id, dml_type, dml_timestamp);
