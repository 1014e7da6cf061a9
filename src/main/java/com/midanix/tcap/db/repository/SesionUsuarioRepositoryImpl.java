/*
 * Stores the current auditor user name in the database session variable @logged_user. It unwraps
 * the Hibernate session to reach the configured dialect and escapes the name through the dialect's
 * escapeLiteral, called by reflection. It then runs the SET statement through doWork on the same
 * JDBC connection that the EntityManager uses.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.dao.jpa.AuditorAwareImpl;

import io.hypersistence.utils.hibernate.util.ReflectionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

public class SesionUsuarioRepositoryImpl implements SesionUsuarioRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void establecerUsuarioSesion() {
        final Session session = entityManager.unwrap(Session.class);
        final Dialect dialect = session.getSessionFactory().unwrap(SessionFactoryImplementor.class).getJdbcServices().getDialect();
        // El literal se escapa con el dialecto antes de incluirlo en la sentencia
        session.doWork(connection -> ejecutarSql(connection, String.format(
                "SET @logged_user = '%s'",
                ReflectionUtils.<String>invokeMethod(dialect, "escapeLiteral", AuditorAwareImpl.USER))));
    }

    /**
     * The statement is always closed by try-with-resources. A failure is printed and then
     * rethrown, so the caller of doWork still sees it.
     */
    private void ejecutarSql(final Connection connection, final String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException exception) {
            exception.printStackTrace();
            throw exception;
        }
    }
}
