/*
 * Spring configuration that sets up JPA with Hibernate, Spring Data repositories,
 * Blaze-Persistence entity views and Envers auditing for the "tcap" persistence unit. The @Value
 * fields are filled from db_tcap.properties, buildJpaProperties copies them into Hibernate
 * settings, and entityManagerFactory joins those settings with the inherited Hikari data source,
 * the scanned packages and a property map holding a proxy data source that can log queries. The
 * transaction manager, the criteria builder factory and the entity view manager are then built on
 * top of that entity manager factory, in that dependency order.
 */
package app.persistence;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.services.AbstractJpaConfiguration;
import com.midanix.tcap.gui.main.TCap;
import com.blazebit.persistence.Criteria;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.integration.view.spring.EnableEntityViews;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.spi.EntityViewConfiguration;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.DefaultQueryLogEntryCreator;
import net.ttddyy.dsproxy.listener.logging.SystemOutQueryLoggingListener;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.jdbc.internal.FormatStyle;
import org.hibernate.engine.jdbc.internal.Formatter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.config.BootstrapMode;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * JPA configuration.
 *
 */
@Configuration
@EnableJpaAuditing(auditorAwareRef = "auditorProvider")
@EnableEntityViews("com.midanix.tcap.db.repository.view")
@EnableJpaRepositories(bootstrapMode = BootstrapMode.LAZY, basePackages = "com.midanix.tcap.db.repository")
@EnableTransactionManagement
@PropertySource("classpath:db_tcap.properties")
public class JpaConfig extends AbstractJpaConfiguration {

  /**
   * Each field here is resolved from db_tcap.properties by the placeholder configurer below; the
   * placeholders have no defaults, so a missing key stops context startup. Values stay strings and
   * are copied unchanged into the Hibernate Properties in buildJpaProperties.
   */
  @Value("${connection.driverClassName}")
  private String driverClassName;

  @Value("${hibernate.cache.use_query_cache}")
  private String queryCacheEnabled;

  @Value("${hibernate.cache.use_second_level_cache}")
  private String secondLevelCacheEnabled;

  @Value("${hibernate.cglib.use_reflection_optimizer}")
  private String reflectionOptimizerEnabled;

  @Value("${hibernate.connection.charSet}")
  private String connectionCharSet;

  @Value("${hibernate.connection.provider_class}")
  private String connectionProviderClass;

  @Value("${hibernate.current_session_context_class}")
  private String currentSessionContextClass;

  @Value("${hibernate.dialect}")
  private String dialect;

  @Value("${hibernate.format_sql}")
  private String formatSql;

  @Value("${hibernate.hbm2ddl.auto}")
  private String hbm2ddlAuto;

  @Value("${hibernate.jdbc.batch_size}")
  private String jdbcBatchSize;

  @Value("${hibernate.jdbc.fetch_size}")
  private String jdbcFetchSize;

  @Value("${hibernate.max_fetch_depth}")
  private String maxFetchDepth;

  @Value("${hibernate.query.startup_check}")
  private String startupCheck;

  @Value("${hibernate.show_sql}")
  private String showSql;

  @Value("${hibernate.temp.use_jdbc_metadata_defaults}")
  private String useJdbcMetadataDefaults;

  @Value("${hibernate.use_sql_comments}")
  private String useSqlComments;

  @Value("${hibernate.integration.envers.enabled}")
  private String enversEnabled;

  /**
   * The "false" initializer is replaced when Spring injects the property, so the file value is
   * what createLoggingDataSource compares.
   */
  @Value("${hibernate.proxydatasource.connection.log}")
  private String proxyDatasourceConnectionLog = "false";

  @Value("${javax.persistence.validation.mode}")
  private String validationMode;

  @Value("${hibernate.query.startup_check}")
  private String queryStartupCheck;

  @Value("${hibernate.generate_statistics}")
  private String generateStatistics;

  @Value("${hibernate.jdbc.time_zone}")
  private String jdbcTimeZone;

  /** Resuelve los ${...} de db_tcap.properties antes de crear los beans de esta configuración. */
  @Bean
  public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
    return new PropertySourcesPlaceholderConfigurer();
  }

  @Bean
  AuditorAware<String> auditorProvider() {
    return new AuditorAwareImpl();
  }

  /**
   * Actual Data Source.
   */
  @Override
  
  public DataSource actualDataSource() {
    // Overrides the base class hook with a non-pooled DriverManagerDataSource, which opens a new
    // JDBC connection on each getConnection call.
    final DriverManagerDataSource dataSource = new DriverManagerDataSource();
    dataSource.setDriverClassName(this.driverClassName);
    // URL, user and password are read from TCap static fields when the bean is built, so they must
    // already be set at that moment.
    dataSource.setUrl(TCap.dbSchema);
    dataSource.setUsername(TCap.dbUser);
    dataSource.setPassword(TCap.dbPassword);
    return dataSource;
  }

  /**
   * Pretty-prints each logged SQL statement with Hibernate's BASIC formatter, so a one-line SELECT
   * is split over several indented lines.
   */
  private static class FormattedQueryLogCreator extends DefaultQueryLogEntryCreator {
    private final Formatter formatter = FormatStyle.BASIC.getFormatter();

    @Override
    protected String formatQuery(String query) {
      return formatter.format(query);
    }
  }

  /**
   * Always wraps the inherited Hikari data source in a datasource-proxy; only the wrapper's
   * listeners change with the logging flag.
   */
  private DataSource createLoggingDataSource() throws SQLException {
    FormattedQueryLogCreator queryLogEntryCreator = new FormattedQueryLogCreator();
    queryLogEntryCreator.setMultiline(true);
    SystemOutQueryLoggingListener listener = new SystemOutQueryLoggingListener();

    // The comparison is exact and case-sensitive, so "TRUE" or " true" leave logging off.
    if ("true".equals(this.proxyDatasourceConnectionLog)) {
      listener.setQueryLogEntryCreator(queryLogEntryCreator);

      // With logging on, every query is counted and printed to standard output through the
      // formatted creator, and any query taking a minute or more is also reported as slow.
      return ProxyDataSourceBuilder
          .create(this.getHikariDataSource())
          .name("ProxyDataSource")
          .countQuery()
          .multiline()
          .listener(listener)
          .logSlowQueryToSysOut(1, TimeUnit.MINUTES)
          .build();
    } else {
      // Without logging the proxy has no listener, so statements pass through to Hikari unchanged.
      return ProxyDataSourceBuilder
          .create(this.getHikariDataSource())
          .build();
    }
  }

  @Bean
  public PlatformTransactionManager transactionManager() throws SQLException {
    // Inside a @Configuration class this call goes through Spring's proxy and returns the
    // container-managed factory bean, so getObject yields the single shared EntityManagerFactory
    // instead of a new one.
    return new JpaTransactionManager(this.entityManagerFactory().getObject());
  }

  @Bean
  public PersistenceExceptionTranslationPostProcessor exceptionTranslationPostProcessor() {
    return new PersistenceExceptionTranslationPostProcessor();
  }

  @Override
  public JpaVendorAdapter jpaVendorAdapter() {
    return new HibernateJpaVendorAdapter();
  }

  private Map<String, ?> buildJpaPropertyMap() throws SQLException {
    // The registry stays null until build succeeds, so the cleanup in the catch block receives
    // null when building fails.
    StandardServiceRegistry registry = null;

    try {
      final StandardServiceRegistryBuilder registryBuilder = new StandardServiceRegistryBuilder();
      Map<String, Object> settings = new HashMap<>();
      // The proxy from createLoggingDataSource is handed to Hibernate as its connection data
      // source setting.
      settings.put("hibernate.connection.datasource", createLoggingDataSource());
      registryBuilder.applySettings(settings);

      registry = registryBuilder.build();
      return settings;
    } catch (Exception e) {
      System.err.println("Initial SessionFactory creation failed." + e.getMessage());
      StandardServiceRegistryBuilder.destroy(registry);
      // Any failure while building the proxy or registry surfaces as an error that aborts creation
      // of the entity manager factory.
      throw new ExceptionInInitializerError(e.getCause());
    }
  }

  private Properties buildJpaProperties() {
    final Properties additionalProperties = new Properties();
    additionalProperties.setProperty("hibernate.cache.use_second_level_cache", this.secondLevelCacheEnabled);
    additionalProperties.setProperty("hibernate.cache.use_query_cache", this.queryCacheEnabled);

    additionalProperties.setProperty("hibernate.cglib.use_reflection_optimizer", this.reflectionOptimizerEnabled);
    additionalProperties.setProperty("hibernate.connection.charSet", this.connectionCharSet);
    // Tells Hibernate the pool already disables autocommit, so it can skip checking and toggling
    // it on each connection it acquires.
    additionalProperties.setProperty("hibernate.connection.provider_disables_autocommit", "true");
    // Ordering inserts and updates by entity groups identical statements, which lets the JDBC
    // batch size below take effect.
    additionalProperties.setProperty("hibernate.order_inserts", "true");
    additionalProperties.setProperty("hibernate.order_updates", "true");
    // A query that both paginates and fetch-joins a collection throws instead of paging in memory.
    additionalProperties.setProperty("hibernate.query.fail_on_pagination_over_collection_fetch", "true");
    // IN lists are padded to the next power of two by repeating the last value, so three
    // parameters become four and fewer distinct SQL strings are cached.
    additionalProperties.setProperty("hibernate.query.in_clause_parameter_padding", "true");
    additionalProperties.setProperty("hibernate.jdbc.time_zone", this.jdbcTimeZone);
    additionalProperties.setProperty("hibernate.current_session_context_class", this.currentSessionContextClass);
    additionalProperties.setProperty("hibernate.dialect", this.dialect);
    additionalProperties.setProperty("hibernate.format_sql", this.formatSql);
    additionalProperties.setProperty("hibernate.hbm2ddl.auto", this.hbm2ddlAuto);

    additionalProperties.setProperty("hibernate.jdbc.batch_size", this.jdbcBatchSize);

    additionalProperties.setProperty("hibernate.jdbc.fetch_size", this.jdbcFetchSize);
    additionalProperties.setProperty("hibernate.max_fetch_depth", this.maxFetchDepth);
    additionalProperties.setProperty("hibernate.query.startup_check", this.startupCheck);
    additionalProperties.setProperty("hibernate.show_sql", this.showSql);
    additionalProperties.setProperty("hibernate.temp.use_jdbc_metadata_defaults", this.useJdbcMetadataDefaults);
    additionalProperties.setProperty("hibernate.use_sql_comments", this.useSqlComments);

    // Maps camelCase Java names to snake_case columns, e.g. field fechaAlta becomes column
    // fecha_alta.
    additionalProperties.setProperty("hibernate.physical_naming_strategy",
        "io.hypersistence.utils.hibernate.naming.CamelCaseToSnakeCaseNamingStrategy");

    // Código para habilitar las auditorías de Hibernate.
    additionalProperties.setProperty("org.hibernate.envers.audit_table_suffix", "_audit");
    // The audit table for a table named pregunta is pregunta_audit, and property change flags end
    // in _mod.
    additionalProperties.setProperty("org.hibernate.envers.modified_flag_suffix", "_mod");
    // Las marcas _mod llevan el nombre de la columna (texto_mod, orden_mod), como las lee el SQL nativo.
    additionalProperties.setProperty("org.hibernate.envers.modified_column_naming_strategy", "improved");
    // Names the revision number and revision type columns that every audit table carries.
    additionalProperties.setProperty("org.hibernate.envers.revision_field_name", "revision_id");
    additionalProperties.setProperty("org.hibernate.envers.revision_type_field_name", "revision_type");

    // Names the column that records the revision in which an audited row stopped being current;
    // its timestamp is stored as well.
    additionalProperties.setProperty("org.hibernate.envers.audit_strategy_validity_end_rev_field_name",
        "revision_end");
    // Deleted entities keep their full data in the audit row instead of only the identifier, and
    // every audited property gets a _mod flag column.
    additionalProperties.setProperty("org.hibernate.envers.store_data_at_delete", "true");
    additionalProperties.setProperty("org.hibernate.envers.audit_strategy_validity_store_revend_timestamp", "true");
    additionalProperties.setProperty("org.hibernate.envers.global_with_modified_flag", "true");
    additionalProperties.setProperty("hibernate.integration.envers.enabled", this.enversEnabled);
    additionalProperties.setProperty("javax.persistence.validation.mode", this.validationMode);
    additionalProperties.setProperty("hibernate.query.startup_check", this.queryStartupCheck);
    additionalProperties.setProperty("hibernate.generate_statistics", this.generateStatistics);

    return additionalProperties;
  }

  @Bean
  public LocalContainerEntityManagerFactoryBean entityManagerFactory()
      throws SQLException {
    final LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean = // NOSONAR
        new LocalContainerEntityManagerFactoryBean();
    localContainerEntityManagerFactoryBean.setPersistenceUnitName("tcap");
    // The entity manager factory also receives the plain Hikari data source, alongside the proxy
    // passed through the property map on the later line.
    localContainerEntityManagerFactoryBean.setDataSource(this.getHikariDataSource());
    localContainerEntityManagerFactoryBean.setPackagesToScan(this.packagesToScan());
    localContainerEntityManagerFactoryBean.setJpaProperties(this.buildJpaProperties());
    localContainerEntityManagerFactoryBean.setJpaVendorAdapter(this.jpaVendorAdapter());
    // Building this map calls createLoggingDataSource, so a failure there stops creation of this
    // bean.
    localContainerEntityManagerFactoryBean.setJpaPropertyMap(this.buildJpaPropertyMap());

    return localContainerEntityManagerFactoryBean;
  }

  /**
   * Created eagerly even though repositories bootstrap lazily; MetamodelPopulator runs over the
   * same packages before the criteria builder factory is made from the entity manager factory.
   */
  @Bean
  @Scope("singleton")
  @Lazy(false)
  public CriteriaBuilderFactory criteriaBuilderFactory(final EntityManagerFactory entityManagerFactory) {
    MetamodelPopulator.populate(entityManagerFactory, this.packagesToScan());
    return Criteria.getDefault().createCriteriaBuilderFactory(entityManagerFactory);
  }

  /**
   * Depends on the criteria builder factory bean, so Spring builds it afterwards; the
   * configuration comes from the entity view scanning enabled on the class.
   */
  @Bean
  @Scope("singleton")
  @Lazy(false)
  public EntityViewManager entityViewManager(final CriteriaBuilderFactory cbf, final EntityViewConfiguration entityViewConfiguration) {
    return entityViewConfiguration.createEntityViewManager(cbf);
  }

  /**
   * Both entity scanning and metamodel population use these packages, so a new entity package must
   * be added here to be mapped.
   */
  protected String[] packagesToScan() {
    return new String[] { "app.exam", "app.model" };
  }

}
