/*
 * Registers the service layer with Guice and needs no configuration, since it takes no constructor
 * arguments and reads none. It binds three separately named ProgressionIndicator instances and
 * makes most services untargetted eager singletons that Guice constructs once when the injector is
 * created. IDMSService is linked to DMSService, and InvoiceWorkflow is bound under a name for
 * BeanWorkflow.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.services.General.AppInformationService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.bundle.BundleService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.accounting.export.ExportAccountingServiceMustache;
import com.drarotro.easycapture.core.services.connectors.ConnectorService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartTypeService;
import com.drarotro.easycapture.core.services.db.DbService;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.services.document.FlatDocumentIndexService;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.services.keyword.TemplateKeywordService;
import com.drarotro.easycapture.core.services.keyword.ThirdPartKeywordService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.scripting.ScriptService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.services.template.TypeIndexModelService;
import com.drarotro.easycapture.core.services.template.transcod.TranscodValueService;
import com.drarotro.easycapture.core.services.user.UserService;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.observices.DocumentAbsorptionService;
import com.drarotro.easycapture.observices.DocumentEditionService;
import com.drarotro.easycapture.observices.DocumentErrorService;
import com.drarotro.easycapture.observices.DocumentOutputService;
import com.drarotro.easycapture.observices.FileService;
import com.drarotro.easycapture.OBGlobal;

import play.libs.akka.AkkaGuiceSupport;

import src.workflow.BeanWorkflow;
import src.workflow.InvoiceWorkflow;

public class ServiceInjector extends AbstractModule implements AkkaGuiceSupport
{

  @Override
  protected void configure()
  {
    // Three distinct ProgressionIndicator objects, told apart only by their @Named qualifier; a
    // consumer that asks for the wrong name ends up sharing another consumer's indicator.
    bind(ProgressionIndicator.class).annotatedWith(Names.named("TemplateProgressionIndicator")).toInstance(new ProgressionIndicator());
    bind(ProgressionIndicator.class).annotatedWith(Names.named("DocTypeProgressionIndicator")).toInstance(new ProgressionIndicator());
    bind(ProgressionIndicator.class).annotatedWith(Names.named("ThirdPartTypeProgressionIndicator")).toInstance(new ProgressionIndicator());

    // An untargetted asEagerSingleton makes the class its own implementation and builds a single
    // instance during injector creation, so a constructor failure in any of these services aborts
    // startup instead of surfacing on first use.
    bind(FileService.class).asEagerSingleton();
    bind(DocumentAbsorptionService.class).asEagerSingleton();
    bind(DocumentErrorService.class).asEagerSingleton();
    bind(DocumentBeanService.class).asEagerSingleton();
    bind(FlatDocumentIndexService.class).asEagerSingleton();
    bind(OutputController.class).asEagerSingleton();

    // ExportAccountingServiceMustache and AccountingExportService are bound as separate concrete
    // classes, so each is obtained by its own type and has its own instance.
    bind(ExportAccountingServiceMustache.class).asEagerSingleton();
    bind(AccountingExportService.class).asEagerSingleton();
    bind(AccountingImportService.class).asEagerSingleton();
    bind(AccountService.class).asEagerSingleton();
    bind(AssociatedTemplateService.class).asEagerSingleton();
    bind(ThirdPartTemplateService.class).asEagerSingleton();
    // The singleton scope is attached to the IDMSService key, so consumers that want this shared
    // instance inject IDMSService rather than DMSService.
    bind(IDMSService.class).to(DMSService.class).asEagerSingleton();

    bind(DocumentEditionService.class).asEagerSingleton();
    bind(LogService.class).asEagerSingleton();
    bind(UserService.class).asEagerSingleton();
    bind(AccountingConfigurationService.class).asEagerSingleton();

    // Accounting entry services
    bind(AccountEntryService.class).asEagerSingleton();
    bind(AccountEntryBuilderService.class).asEagerSingleton();

    bind(BuyerService.class).asEagerSingleton();
    bind(ThirdPartService.class).asEagerSingleton();
    bind(BundleService.class).asEagerSingleton();

    bind(SimilarityService.class).asEagerSingleton();
    bind(DbService.class).asEagerSingleton();
    bind(ScriptService.class).asEagerSingleton();

    bind(ThirdPartKeywordService.class).asEagerSingleton();
    bind(TemplateKeywordService.class).asEagerSingleton();
    bind(TemplateLoader.class).asEagerSingleton();

    bind(DocumentTypeService.class).asEagerSingleton();
    bind(ThirdPartTypeService.class).asEagerSingleton();

    bind(AppInformationService.class).asEagerSingleton();
    bind(TypeIndexModelService.class).asEagerSingleton();
    bind(ConnectorService.class).asEagerSingleton();
    bind(TranscodValueService.class).asEagerSingleton();
    bind(DocumentOutputService.class).asEagerSingleton();

    // Only this binding sets no scope, and it can be reached only through
    // @Named("BeanWorkflow.Invoice"); an unqualified BeanWorkflow injection point is not served by
    // it.
    bind(BeanWorkflow.class).annotatedWith(Names.named("BeanWorkflow.Invoice")).to(InvoiceWorkflow.class);
    // OBGlobal comes last in this method but, as an eager singleton, is still built during
    // injector creation along with the others.
    bind(OBGlobal.class).asEagerSingleton();
  }
}
