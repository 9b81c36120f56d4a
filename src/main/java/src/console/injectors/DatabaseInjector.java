/*
 * Wires the persistence layer into Guice. It resolves the application configuration from the Play
 * config and environment given to the constructor and hands all three to MongoUtil. It then
 * publishes the database name and MongoDB connection settings as named values, along with a
 * connection factory and database object that are built once while configure runs. Each DAO
 * interface is bound to its Mongo implementation as an eager singleton, so one shared instance per
 * interface is constructed when the injector is created. The configuration factory gets
 * setEnvironnement before getConfiguration is read, and the MongoUtil setters run before any other
 * MongoUtil call in this method.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.db.MongoConnectionFactory;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.dao.accounting.AnalyticalBreakdownDAO;
import com.drarotro.easycapture.core.dao.accounting.GeneralAccountingConfigurationDAO;
import com.drarotro.easycapture.core.dao.accounting.LedgerTypeDAO;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountEntryBundleDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountEntryDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountTemplateImportDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountingTemplateExportDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AnalyticalBreakdownDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.GeneralAccountingConfigurationDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.LedgerTypeDAOMongo;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DMSConfigMongoImpl;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentBeanDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentDetectionDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentFileDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentImageDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentTypeDAOMongo;
import com.drarotro.easycapture.core.dao.connectors.ConnectorDAO;
import com.drarotro.easycapture.core.dao.connectors.mongoImpl.ConnectorDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.TemplateKeywordDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.ThirdPartKeywordDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.mongoImpl.TemplateKeywordDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.keyword.mongoImpl.ThirdPartKeywordDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.mongoImpl.BuyerDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.mongoImpl.ThirdPartDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.mongoImpl.ThirdPartTypeDAOMongo;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.mongoImpl.AppInformationDAOmongoImpl;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.dao.logs.ChecksumNodeDAO;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.dao.logs.mongoImpl.ChecksumNodeDAOMongoImpl;
import com.drarotro.easycapture.core.dao.logs.mongoImpl.LogDAOMongoImpl;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.dao.template.TypeIndexModelDAO;
import com.drarotro.easycapture.core.dao.template.mongoImpl.AssociatedTemplateDAOMongoImpl;
import com.drarotro.easycapture.core.dao.template.mongoImpl.GenericThirdPartTemplateDAOMongoImpl;
import com.drarotro.easycapture.core.dao.template.mongoImpl.TypeIndexModelDAOMongoImpl;
import com.drarotro.easycapture.core.dao.template.mongoImpl.transcod.OverrideTranscodValueDAOMongo;
import com.drarotro.easycapture.core.dao.template.mongoImpl.transcod.TranscodValueDAOMongo;
import com.drarotro.easycapture.core.dao.template.transcod.OverrideTranscodValueDAO;
import com.drarotro.easycapture.core.dao.template.transcod.TranscodValueDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.RightDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.mongoImpl.GroupDAOmongoImpl;
import com.drarotro.easycapture.core.dao.user.mongoImpl.RightDAOmongoImpl;
import com.drarotro.easycapture.core.dao.user.mongoImpl.UserDAOmongoImpl;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.drarotro.easycapture.core.template.TemplateDaoMongo;
import com.typesafe.config.Config;

import play.Environment;

/**
 * A Guice module whose bindings join the injector that installs it, so binding any of these keys
 * differently in another installed module makes injector creation fail with a duplicate binding
 * error.
 */
public class DatabaseInjector extends AbstractModule
{
  /**
   * Raw Play configuration, used both to build the application configuration and for
   * MongoUtil.setPlayConfiguration.
   */
  private final Config configuration;
  /**
   * Play environment, used by the configuration factory and by MongoUtil, and passed to
   * getDatabaseName to produce the value bound as conf.database.name.
   */
  private final Environment environment;

  /**
   * Both arguments are only stored here; nothing reads them until Guice calls configure.
   */
  public DatabaseInjector(Environment environment, Config configuration)
  {
    this.environment = environment;
    this.configuration = configuration;
  }

  @Override
  protected void configure()
  {
    // Same getInstance, setEnvironnement, getConfiguration sequence as the other modules, with
    // setEnvironnement called before the configuration is read.
    ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
    configurationFactory.setEnvironnement(configuration, environment);
    IOBConfiguration conf = configurationFactory.getConfiguration();

    // MongoUtil receives the resolved configuration, the raw Play config and the environment as
    // static state; getDatabaseName, createMongoFactory and getAppMongoDatabase are all called
    // after these setters in this method.
    MongoUtil.setConfiguration(conf);
    MongoUtil.setPlayConfiguration(configuration);
    MongoUtil.setEnvironment(environment);

    // An untargetted binding, so Guice builds AppService itself, once, when the injector is
    // created rather than on first use.
    bind(AppService.class).asEagerSingleton();

    // The database name comes from MongoUtil with the environment, not straight from conf, and
    // consumers must ask for it with @Named("conf.database.name").
    bind(String.class).annotatedWith(Names.named("conf.database.name")).toInstance(MongoUtil.getDatabaseName(environment));
    // The connection settings are read from conf with no fallback value and bound under qualifiers
    // equal to their configuration keys; the port is read as an int and boxed into an Integer
    // binding.
    bind(String.class).annotatedWith(Names.named("tools.data.mongodb.url")).toInstance(conf.getString("tools.data.mongodb.url"));
    bind(Integer.class).annotatedWith(Names.named("tools.data.mongodb.port")).toInstance(conf.getInt("tools.data.mongodb.port"));
    bind(String.class).annotatedWith(Names.named("tools.data.mongodb.protocol")).toInstance(conf.getString("tools.data.mongodb.protocol"));

    // Both objects are created while configure runs, so they exist before anything asks for them,
    // and they are created even if nothing ever does.
    MongoConnectionFactory connexionFactory = MongoUtil.createMongoFactory(conf);
    AppMongoDatabase mongoDb = MongoUtil.getAppMongoDatabase();

    // Instance bindings: every injection of @Named("mongo.cnx") or @Named("mongo.db") receives
    // these exact two objects.
    bind(MongoConnectionFactory.class).annotatedWith(Names.named("mongo.cnx")).toInstance(connexionFactory);
    bind(AppMongoDatabase.class).annotatedWith(Names.named("mongo.db")).toInstance(mongoDb);

    // The singleton scope is set on the interface key, so code that injects the interface shares
    // one instance, built when the injector is created, and an exception in any of these
    // constructors stops injector creation.
    bind(DocumentBeanDao.class).to(DocumentBeanDaoMongo.class).asEagerSingleton();
    bind(DocumentFileDao.class).to(DocumentFileDaoMongo.class).asEagerSingleton();
    bind(DocumentImageDao.class).to(DocumentImageDaoMongo.class).asEagerSingleton();
    bind(DMSConfigDAO.class).to(DMSConfigMongoImpl.class).asEagerSingleton();
    bind(UserDAO.class).to(UserDAOmongoImpl.class).asEagerSingleton();
    bind(LogDAO.class).to(LogDAOMongoImpl.class).asEagerSingleton();
    bind(ChecksumNodeDAO.class).to(ChecksumNodeDAOMongoImpl.class).asEagerSingleton();
    bind(RightDAO.class).to(RightDAOmongoImpl.class).asEagerSingleton();
    bind(GroupDAO.class).to(GroupDAOmongoImpl.class).asEagerSingleton();
    bind(AppInformationDAO.class).to(AppInformationDAOmongoImpl.class).asEagerSingleton();
    bind(LicencesInfoDAO.class).to(LicencesInfoDAOmongoImpl.class).asEagerSingleton();
    bind(DocumentDetectionDao.class).to(DocumentDetectionDaoMongo.class).asEagerSingleton();
    bind(TemplateDao.class).to(TemplateDaoMongo.class).asEagerSingleton();


    // Accounting DAOs follow the same pattern; injecting the Mongo class directly instead of the
    // interface does not go through this scoped binding.
    bind(AccountDAO.class).to(AccountDAOMongo.class).asEagerSingleton();
    bind(AccountTemplateImportDAO.class).to(AccountTemplateImportDAOMongo.class).asEagerSingleton();
    bind(AccountingTemplateExportDAO.class).to(AccountingTemplateExportDAOMongo.class).asEagerSingleton();

    // Accounting entries
    bind(AccountEntryDAO.class).to(AccountEntryDAOMongo.class).asEagerSingleton();
    bind(AnalyticalBreakdownDAO.class).to(AnalyticalBreakdownDAOMongo.class).asEagerSingleton();

    // Buyers
    bind(BuyerDAO.class).to(BuyerDAOMongo.class).asEagerSingleton();

    bind(ThirdPartDAO.class).to(ThirdPartDAOMongo.class).asEagerSingleton();

    // Keywords
    bind(ThirdPartKeywordDAO.class).to(ThirdPartKeywordDAOMongo.class).asEagerSingleton();
    bind(TemplateKeywordDAO.class).to(TemplateKeywordDAOMongo.class).asEagerSingleton();

    bind(AssociatedTemplateDAO.class).to(AssociatedTemplateDAOMongoImpl.class).asEagerSingleton();
    bind(GenericThirdPartTemplateDAO.class).to(GenericThirdPartTemplateDAOMongoImpl.class).asEagerSingleton();
    bind(TypeIndexModelDAO.class).to(TypeIndexModelDAOMongoImpl.class).asEagerSingleton();
    bind(ThirdPartTypeDAO.class).to(ThirdPartTypeDAOMongo.class).asEagerSingleton();
    bind(DocumentTypeDAO.class).to(DocumentTypeDAOMongo.class).asEagerSingleton();
    bind(LedgerTypeDAO.class).to(LedgerTypeDAOMongo.class).asEagerSingleton();

    // Transcod
    bind(TranscodValueDAO.class).to(TranscodValueDAOMongo.class).asEagerSingleton();
    bind(OverrideTranscodValueDAO.class).to(OverrideTranscodValueDAOMongo.class).asEagerSingleton();

    // ConnectorDAO and the accounting configuration and bundle DAOs below are bound like the rest,
    // one shared Mongo-backed instance per interface.
    bind(ConnectorDAO.class).to(ConnectorDAOMongo.class).asEagerSingleton();

    bind(GeneralAccountingConfigurationDAO.class).to(GeneralAccountingConfigurationDAOMongo.class).asEagerSingleton();
    bind(AccountEntryBundleDAO.class).to(AccountEntryBundleDAOMongo.class).asEagerSingleton();
  }
}
