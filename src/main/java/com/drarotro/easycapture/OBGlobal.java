/*
 * Boots and shuts down the capture server when the dependency injector builds this object. The
 * constructor clears temp files, primes the SharedVariables singleton and subscribes to it, then
 * starts the scheduled runners. When MongoDB is connected it seeds default data, and in every case
 * it repairs document states left over from the last run. A stop hook cancels the runners and
 * cleans up. Afterwards, string keys published by SharedVariables reach update, which either
 * messages the DMS absorption actor or starts or stops the DMS watcher. The three Cancellable
 * fields are the state shared between startup, the observer callback and shutdown.
 */
package com.drarotro.easycapture;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountsTemplateExportDefault;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportDefault;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.connectors.output.WindowsFolder;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnectionType;
import com.drarotro.easycapture.core.model.output.script.ScriptConnector;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.DefaultUserModel;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.connectors.ConnectorService;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.scheduler.LocalFolderAbsorption;
import com.drarotro.easycapture.scheduler.SchedulerCheckBirthDate;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

import play.Logger;
import play.inject.ApplicationLifecycle;

import scala.concurrent.duration.Duration;

import src.console.AkkaRunner.AppAkkaRunner;

public class OBGlobal implements Observer {

	private final IOBConfiguration injectConf;
	private final AppInformationDAO injectAppInformationDAO;
	private final UserDAO injectUserDAO;
	private final GroupDAO injectGroupDAO;
	private final AccountingConfigurationService accountingConfigurationService;
	private final DMSConfigDAO injectDmsConfigDAO;
	private final LicencesInfoDAO injectLicencesInfoDAO;
	private final AppService injectAppService;
	private final LocalFolderAbsorption injectLocalFolderAbsorption;
	private final ActorSystem injectActorSystem;
	private final DocumentBeanDao injectDocumentBeanDao;
	private final AppAkkaRunner appAkkaRunner;
	private final ActorRef actorDMSAbsorption;

	private final AccountingImportService accountingImportService;
	private final AccountingExportService accountingExportService;
	private final DMSService dmsService;
	private final ConnectorService connectorService;

	private static final Logger.ALogger logger = Logger.of(OBGlobal.class);
	/**
	 * Each handle stays null until its job is scheduled. The DMS handle also stays null when DMS
	 * is not a configured output or auto-scan is off, and startDmsWatcher may replace it later.
	 */
	private Cancellable cancellableLocalFolderRunner, cancellableBirthDateSchedule, cancellableDMSRunner;
	/**
	 * Acting user recorded when connectors and accounting templates are seeded at startup.
	 */
	private final OBUser userSystem;

	@Inject
	public OBGlobal(final ApplicationLifecycle pLifecycle, final IOBConfiguration pConfiguration,
					AppInformationDAO pAppInformationDAO, final UserDAO pUserDAO,
					final LogService logService, final GroupDAO pGroupDAO,
					AccountingConfigurationService accountingConfigurationService,
					final DMSConfigDAO pDmsConfigDAO, final LicencesInfoDAO pLicencesInfoDAO, final AppService pAppService,
					final LocalFolderAbsorption injectLocalFolderAbsorption, ActorSystem injectActorSystem,
					DocumentBeanDao injectDocumentBeanDao, AppAkkaRunner appAkkaRunner, AccountingImportService pAccountingImportService, AccountingExportService pAccountingExportService,
					DMSService pDmsService, ConnectorService pConnectorService,
					@Named("DMSAbsorption") final ActorRef pDMSAbsorptionActor){
		this.injectConf = pConfiguration;
		this.injectAppInformationDAO = pAppInformationDAO;
		this.injectUserDAO = pUserDAO;
		this.injectGroupDAO = pGroupDAO;
		this.injectDmsConfigDAO = pDmsConfigDAO;
		this.injectLicencesInfoDAO = pLicencesInfoDAO;
		this.injectAppService = pAppService;
		this.injectLocalFolderAbsorption = injectLocalFolderAbsorption;
		this.injectActorSystem = injectActorSystem;
		this.injectDocumentBeanDao = injectDocumentBeanDao;
		this.appAkkaRunner = appAkkaRunner;
		this.actorDMSAbsorption = pDMSAbsorptionActor;

		this.accountingConfigurationService = accountingConfigurationService;
		this.accountingImportService = pAccountingImportService;
		this.accountingExportService = pAccountingExportService;
		this.dmsService = pDmsService;
		this.connectorService = pConnectorService;

		this.userSystem = new CaptureUser("CAPTURE_SYSTEM", "");

		logger.debug("On Start");

		// Temp files are removed here and again in the stop hook, so a crashed run leaves nothing
		// behind for the next one.
		OBFileUtil.removeCaptureTemp();

		SharedVariables sharedVariables = SharedVariables.getInstance();
		sharedVariables.initNbDecimal(injectConf);
		// From here on, every notification from SharedVariables reaches update, which casts its
		// argument to String.
		sharedVariables.addObserver(this);

		checkJVMCompatibility();
		initJava();

		// Runners start before initDatabase. On a first start with no stored DMS config, the
		// watcher therefore finds no config and stays off until a DMS_CONFIG_AUTO_SCAN
		// notification arrives. checkDocuments runs even when initDatabase returned early because
		// MongoDB was not connected.
		startRunners();
		initDatabase();
		checkDocuments();

		// Returning an already completed future means shutdown never waits on this hook. All of
		// its work is done synchronously before the return.
		pLifecycle.addStopHook(() -> {
			stopRunners();
			logService.purgeLogService();
			logger.debug("Delete temp files");
			OBFileUtil.removeCaptureTemp();
			logger.debug("On Stop");
			return CompletableFuture.completedFuture(null);
		});
	}

	private void checkJVMCompatibility() {
		final String jvmModel = System.getProperty("sun.arch.data.model");
		// The flag is true only when the property equals "64" (case-insensitive). A 32-bit JVM or
		// an absent property both give false.
		SharedVariables.getInstance().setJvm64("64".equalsIgnoreCase(jvmModel));
	}
	private void initJava() {
		// Selects the KCMS colour management module for Java 2D image handling.
		System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
	}

	private void stopRunners() {
		if(cancellableLocalFolderRunner!=null) {
			cancellableLocalFolderRunner.cancel();
		}
		if(cancellableBirthDateSchedule!=null) {
			cancellableBirthDateSchedule.cancel();
		}
		stopDMSWatcher();
	}

	private void startRunners() {
		// Runs the local folder absorption task immediately, then every 20 seconds on the actor
		// system's dispatcher.
		this.cancellableLocalFolderRunner = injectActorSystem.scheduler().schedule(Duration.create(0, TimeUnit.MILLISECONDS),
				Duration.create(20, TimeUnit.SECONDS),
				injectLocalFolderAbsorption,
				injectActorSystem.dispatcher());

		startDmsWatcher();

		// Computes the delay until 00:00:42 of the next day. The current instant is captured
		// before the calendar is moved. Example: at 22:30:00 the target is tomorrow 00:00:42, a
		// delay of 90 min 42 s, which the log prints as 90 minutes after integer division.
		Calendar date = new GregorianCalendar();
		long today = date.getTimeInMillis();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 42);
		date.set(Calendar.MILLISECOND, 0);
		date.add(Calendar.DATE, 1);
		long tomorrowMidnight = date.getTimeInMillis();

		logger.info("Scheduler trigger in : " + (tomorrowMidnight - today)/(1000 * 60) + " minutes");

		SchedulerCheckBirthDate birthdayScheduledChecker = new SchedulerCheckBirthDate();
		// The check runs once now, synchronously, so startup does not wait until the next day. The
		// scheduled repeats then run every 24 hours from the computed time.
		birthdayScheduledChecker.run();

		this.cancellableBirthDateSchedule = injectActorSystem.scheduler().schedule(Duration.create(tomorrowMidnight - today, TimeUnit.MILLISECONDS),
				Duration.create(1, TimeUnit.DAYS),
				birthdayScheduledChecker,
				injectActorSystem.dispatcher());
	}

	private void checkDocuments() {
		// The unlock pass runs first, and the restart step locks its documents afterwards.
		// Swapping the two would let the unlock pass touch documents just claimed for
		// reinterpretation.
		unlockDocuments();
		restartDocumentReinterpretation();
		putInvalidDocumentStateInError();
	}

	private void putInvalidDocumentStateInError() {
		int docPutInError = injectDocumentBeanDao.pushInvalidDocumentStateInError();
		logger.info("Documents put in error because of invalid state:" + docPutInError);
	}

	private void unlockDocuments() {
		logger.info("Unlock documents");
		int unlocked = injectDocumentBeanDao.unlockDocuments();
		logger.info("Documents Unlocked : " + unlocked);
	}

	/**
	 * Each document found in reinterpretation is handled one of two ways. If it has a buyer, it is
	 * locked under the system identity, saved, and resubmitted on its own to AppAkkaRunner. If it
	 * has no buyer, it is moved to WORKFLOW_DONE. The two id lists exist only for the counts that
	 * are logged.
	 */
	private void restartDocumentReinterpretation() {
		logger.info("Restart documents in reinterpretation");

		List<String> reinterpretation = new ArrayList<>();
		List<String> resetStatus = new ArrayList<>();
		try {
			Iterable<DocumentBean> beanIterable = injectDocumentBeanDao.getDocumentOnReinterpretation();
			// A null result skips both the processing and the count logs.
			if(beanIterable != null){
				beanIterable.forEach(bean -> {
					Buyer buyer = bean.getBuyer();
					if(buyer != null){
						bean.setLocked(true);
						bean.setUserEditingID("SYSTEM_CAPTURE_SERVER");
						bean.setUserEditingIDUser(null);
						bean.setUserEditingName("SYSTEM_CAPTURE_SERVER");

						injectDocumentBeanDao.saveWithoutRpage(bean);
						appAkkaRunner.reInterpretDocumentBeans(Lists.newArrayList(bean.getId()));
						reinterpretation.add(bean.getId());
					}
					else{
						bean.setState(DocumentState.WORKFLOW_DONE);
						injectDocumentBeanDao.save(bean);
						resetStatus.add(bean.getId());
					}
				});

				logger.info("Document reInterpretation Restart : " + reinterpretation.size());
				logger.info("Document reInterpretation reset Status : " + resetStatus.size());
			}
		} catch (UnknownHostException e) {
			logger.error("Error on get documents to restart reinterpretation", e);
		}
	}

	private void initDatabase() {
		// Without a connected MongoDB nothing is seeded, including the DMS config, users,
		// accounting data and connectors.
		if(SharedVariables.getInstance().getMongodbStatus()!= MongoDBStatus.CONNECTED) {
			return;
		}

		// "tools.output" lists the enabled output types by enum name. A default DMS config is
		// created only when DMS is among them.
		List<String> outputMethods = Arrays.asList(injectConf.getStringArray("tools.output"));

		if(outputMethods.contains(OutputType.DMS.name())){
			initDMSConnection();
		}

		// initUserSystem may query the DMS for users, so it runs after the DMS connection config
		// has been ensured.
		initCounterCollection();
		initAppInformation();
		initUserSystem();
		initUIDComputer();

		initAccountingConfiguration();
		initTemplateImportAccount();
		initTemplateExportAccount();

		initConnectors();
	}

	private void initCounterCollection() {
		final AppMongoDatabase mongo = MongoUtil.getAppMongoDatabase();
		MongoCollection countersCollection = mongo.get("COUNTERS_COLLECTION");
		// The counter document "docId" with seq 0 is inserted only into an empty collection. Any
		// existing document, even an unrelated one, prevents seeding, and existing counters are
		// never reset.
		if(countersCollection.count()==0){
			BasicDBObject counter = new BasicDBObject();
			counter.append("_id", "docId");
			counter.append("seq", 0);
			countersCollection.insert(counter);
		}
	}

	private void initAppInformation() {

		AppInformation appInformation = injectAppInformationDAO.getAppInformation();
		// The standard output settings are recomputed from configuration and saved on every start.
		appInformation.reInitStandardOutput(injectConf);
		injectAppInformationDAO.save(appInformation);
	}

	private void initConnectors() {

		if(injectConf == null){
			return;
		}

		List<String> outputMethods = Arrays.asList(injectConf.getStringArray("tools.output"));

		Iterable<AConnector> aConnectors = connectorService.getAllConnectors();

		// A default connector is created only when its type is listed in tools.output and no
		// connector of that class exists yet. Example: with output FOLDER,SCRIPT and one stored
		// WindowsFolder, only a ScriptConnector is created.
		boolean needFolderOutputCreation = outputMethods.contains(OutputType.FOLDER.name());
		boolean needScriptOutputCreation = outputMethods.contains(OutputType.SCRIPT.name());

		for(AConnector connector : aConnectors){
			if(connector instanceof WindowsFolder){
				needFolderOutputCreation = false;
			}
			else if(connector instanceof ScriptConnector){
				needScriptOutputCreation = false;
			}
		}

		if(needFolderOutputCreation) {
			connectorService.saveConnector(new WindowsFolder(null, true, true, 1, WindowsFolder.GATHER_OPTION.ALL), userSystem);
		}
		if(needScriptOutputCreation){
			connectorService.saveConnector(new ScriptConnector(null, true, ""), userSystem);
		}
	}


	private void initUserSystem() {

		// Defaults are created only when both groups and users are empty. If either one has
		// entries, existing DMS users are reconciled instead. Groups are saved before users.
		if (!injectGroupDAO.getGroups().iterator().hasNext()
				&& !injectUserDAO.getUsers().iterator().hasNext()) { // Si aucun groupe & aucun utilisateur

			logger.debug("Create default Users");

			DefaultUserModel defaultUserModel = new DefaultUserModel();
			for (Group group : defaultUserModel.getGroups()) {
				injectGroupDAO.save(group);
			}
			for (OBUser user : defaultUserModel.getUsers()) {
				injectUserDAO.save(user);
			}

		}
		else{
			checkDMSIdUser();
		}
	}

	/**
	 * Local DMS users missing an id or a full name are matched against the DMS user list, which is
	 * fetched once. A DMS user matches when its id is non-null and its full name or email equals
	 * the local login. The first match supplies full name, email and id, and the login is blanked.
	 * Unmatched users are left unchanged, and a null or empty DMS list changes nothing.
	 */
	private void checkDMSIdUser(){
		Iterator<DMSUser> dmsUsersFromBDD = injectUserDAO.getDMSUserWithoutIdUserOrFullName().iterator();
		List<DMSUser> dmsUserFromDMS = null;

		if(dmsUsersFromBDD.hasNext()){
			Iterable<DMSUser> tempDMS = dmsService.getDMSUsers();
			if(tempDMS!= null) {
				dmsUserFromDMS = Lists.newArrayList(tempDMS);
			}

			if(dmsUserFromDMS != null && !dmsUserFromDMS.isEmpty()){
				while(dmsUsersFromBDD.hasNext()) {
					DMSUser dmsUserBDD = dmsUsersFromBDD.next();

					// The DMS list is checked for every local user, so one DMS entry can match
					// several local users.
					DMSUser dmsUserDMS = ListOperationUtils.firstOrDefault(dmsUserFromDMS, u -> u.getIdDMSUser() != null && ((u.getFullName()!= null && u.getFullName().equals(dmsUserBDD.getLogin())) || (u.getEmail() != null && u.getEmail().equals(dmsUserBDD.getLogin()))));
					if(dmsUserDMS != null){
						dmsUserBDD.setLogin("");
						dmsUserBDD.setFullName(dmsUserDMS.getFullName());
						dmsUserBDD.setEmail(dmsUserDMS.getEmail());
						dmsUserBDD.setIdDMSUser(dmsUserDMS.getIdDMSUser());

						injectUserDAO.save(dmsUserBDD);
					}
				}
			}
		}
	}

	private void initAccountingConfiguration() {
		GeneralAccountingConfiguration generalAccountingConfiguration = accountingConfigurationService.getConfig();

		// A default config is saved only when none is stored. An existing config is never
		// overwritten.
		if(generalAccountingConfiguration == null){
			accountingConfigurationService.save(accountingConfigurationService.getDefaultConfig());
		}
	}

	private void initTemplateImportAccount() {
		// Import templates are seeded only in ACCOUNTING mode and only when none exist, so
		// templates that users have edited or deleted are not restored while any remain.
		if(!injectAppService.getApplicationMode().equals("ACCOUNTING")){
			return;
		}

		Iterator<AccountsTemplateImport> accountsTemplateImportIterator = accountingImportService.getAll().iterator();

		if(!accountsTemplateImportIterator.hasNext()){
			AccountsTemplateImportDefault.getDefaultImportTemplates()
					.forEach(tmp -> accountingImportService.save(tmp, userSystem));
		}
	}

	private void initTemplateExportAccount(){
		// Same rule as for import templates: export defaults are seeded only in ACCOUNTING mode
		// into an empty store.
		if(!injectAppService.getApplicationMode().equals("ACCOUNTING")){
			return;
		}

		Iterator<AccountingExportTemplate> accountingExportTemplateIterator = accountingExportService.getAll().iterator();

		if(!accountingExportTemplateIterator.hasNext()){
			AccountsTemplateExportDefault.getDefaultExportTemplates()
					.forEach(tmp -> accountingExportService.save(tmp, null, userSystem));
		}
	}


	private void initDMSConnection(){
		DMSConfig dmsConfig = injectDmsConfigDAO.getDMSConfig();
		if(dmsConfig == null){
			dmsConfig = new DMSConfig();
			dmsConfig.setAddress("127.0.0.1");
			dmsConfig.setPort("8000");
			dmsConfig.setProtocol("http://");
			dmsConfig.setDmsConnectionType(DMSConnectionType.API_Key);
			dmsService.saveDMSConfig(dmsConfig, true);
		}
	}

	private void initUIDComputer() {
		try{
			LicencesInfo licencesInfo = injectLicencesInfoDAO.getLicencesInfo();
			// A stored, non-empty machine id is reused. Otherwise a random UUID is placed in
			// SharedVariables, and this method does not write it back to the licence store.
			if(licencesInfo != null && licencesInfo.getUidComputer() != null && !licencesInfo.getUidComputer().isEmpty()){
				SharedVariables.getInstance().setUidcomputer(licencesInfo.getUidComputer());
			}
			else{
				SharedVariables.getInstance().setUidcomputer(UUID.randomUUID().toString());
			}
			logger.debug("MACHINE ID: " + SharedVariables.getInstance().getUidcomputer());
		}
		catch (Exception e) {
			logger.error("Can't generate UIDComputer: " + e);
		}
	}

	/**
	 * Starts the watcher only when three conditions hold: DMS is a configured output, no live
	 * watcher exists, and the stored config has auto-scan enabled. The guard makes repeated
	 * DMS_CONFIG_AUTO_SCAN notifications harmless. The actor is told MSG_LOOK_FOR_NEW_DOCUMENTS
	 * immediately, then every "app.watcher.DMS.interval" seconds (default 30), with no sender.
	 */
	private void startDmsWatcher() {
		List<String> outputMethods = Arrays.asList(injectConf.getStringArray("tools.output"));

		if(!outputMethods.contains(OutputType.DMS.name())){
			return;
		}

		if( ((cancellableDMSRunner==null) || (cancellableDMSRunner.isCancelled())) ){
			DMSConfig dmsConfig = injectDmsConfigDAO.getDMSConfig();
			if(dmsConfig != null && dmsConfig.getAutoScan()) {
				cancellableDMSRunner = injectActorSystem.scheduler().schedule(Duration.create(0, TimeUnit.MILLISECONDS),
						Duration.create(injectConf.getInt("app.watcher.DMS.interval",30), TimeUnit.SECONDS),
						actorDMSAbsorption,
						new DMSStringMessage("MSG_LOOK_FOR_NEW_DOCUMENTS"),
						injectActorSystem.dispatcher(),
						null);
				logger.info("start DMS Watcher");
			}
		}
	}

	/**
	 * The handle is kept after cancel. startDmsWatcher treats a cancelled handle like a missing
	 * one, so the watcher can be started again later.
	 */
	private void stopDMSWatcher() {
		if(cancellableDMSRunner!=null){
			cancellableDMSRunner.cancel();
			logger.info("stop DMS Watcher");
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		String key = (String) arg;
		// Buyer changes and DMS config updates are forwarded to the absorption actor under the
		// same key, with no sender. Keys not listed here are ignored.
		switch (key){
			case "BUYER_ADDED" :
			case "BUYER_REMOVED" :
			case "DMS_CONFIG_UPDATED" :
				actorDMSAbsorption.tell(new DMSStringMessage(key), null);
				break;
			case "DMS_CONFIG_AUTO_SCAN" :
				startDmsWatcher();
				break;
			case "DMS_CONFIG_MANUAL_SCAN" :
				stopDMSWatcher();
				break;
		}
	}
}
