/*
 * Gives fixed integer ids to resource names, so other code can refer to strings and attribute sets
 * by a named constant instead of a literal number. The outer class only nests two holders.
 * StringIds is a flat list of int constants. StyleableIds pairs int arrays of attribute ids with
 * int constants that are positions inside those arrays. No methods are declared: callers read the
 * static fields directly, and the only run-time work is building the four arrays when StyleableIds
 * is initialized.
 */
package com.dravonex.spencommand;

/**
 * Has no fields or methods of its own and serves as a namespace. Both nested classes are static,
 * so a caller reaches a value as AppResourceIds.StringIds.app_name without creating any object.
 */
public final class AppResourceIds
{
	/**
	 * Holds 573 int constants running from 0x7f0a0000 to 0x7f0a023c, each exactly one above the
	 * field before it. Names are grouped by the text before their first underscore and ordered by
	 * character code. Uppercase letters therefore sort before lowercase ones and before the
	 * underscore. Because every field is a static final int set from a literal, Java treats it as
	 * a compile-time constant and copies the value into each class that reads it when that class
	 * is compiled.
	 */
	public static final class StringIds
	{

		/**
		 * Starts the sequence at the base value 0x7f0a0000. The values after it have no gaps, so
		 * the position of any id in the list equals its value minus this base: app_name, at
		 * 0x7f0a0001, is position 1. To add a name in the middle and keep that pattern, every
		 * later value must move up by one. Any class that reads a moved id must then be
		 * recompiled, because it holds the old number inlined.
		 */
		public static final int app_description = 0x7f0a0000;
		public static final int app_name = 0x7f0a0001;
		/**
		 * The backgroundSPenPoller_ names take nine consecutive ids, 0x7f0a0002 through
		 * 0x7f0a000a. Each field has its own value, so code that compares a received id against
		 * these constants, for example as switch case labels, gets labels that are all distinct,
		 * as Java requires for a switch.
		 */
		public static final int backgroundSPenPoller_licenseExpired = 0x7f0a0002;
		public static final int backgroundSPenPoller_licenseNotFound = 0x7f0a0003;
		public static final int backgroundSPenPoller_serviceStarted = 0x7f0a0004;
		public static final int backgroundSPenPoller_spenRemoved = 0x7f0a0005;
		public static final int backgroundSPenPoller_touchscreenDisabled = 0x7f0a0006;
		public static final int backgroundSPenPoller_touchscreenEnabled = 0x7f0a0007;
		public static final int backgroundSPenPoller_unableLockTouchscreen = 0x7f0a0008;
		public static final int backgroundSPenPoller_unknownSensorsTestFinished = 0x7f0a0009;
		public static final int backgroundSPenPoller_unknownSensorsTestStarted = 0x7f0a000a;
		/**
		 * The blackMemo_ names take nine ids, 0x7f0a000b through 0x7f0a0013. A name followed by a
		 * longer name with the same start sorts directly before it. For example,
		 * preloadWhenScreenGoesOff at 0x7f0a000f is followed by
		 * preloadWhenScreenGoesOffDescription at 0x7f0a0010.
		 */
		public static final int blackMemo_description = 0x7f0a000b;
		public static final int blackMemo_disabledByKeyguardIsNotEnabled = 0x7f0a000c;
		public static final int blackMemo_informations = 0x7f0a000d;
		public static final int blackMemo_openOnStylusRemoval = 0x7f0a000e;
		public static final int blackMemo_preloadWhenScreenGoesOff = 0x7f0a000f;
		public static final int blackMemo_preloadWhenScreenGoesOffDescription = 0x7f0a0010;
		public static final int blackMemo_saveCurrentOnBackButton = 0x7f0a0011;
		public static final int blackMemo_saveCurrentOnInsertion = 0x7f0a0012;
		public static final int blackMemo_title = 0x7f0a0013;
		/**
		 * The clipboardManager_ names take eleven ids, 0x7f0a0014 through 0x7f0a001e. TextAndStyle
		 * comes first, ahead of characters, because 'T' (84) sorts before 'c' (99) in
		 * character-code order.
		 */
		public static final int clipboardManager_TextAndStyle = 0x7f0a0014;
		public static final int clipboardManager_characters = 0x7f0a0015;
		public static final int clipboardManager_clipboardEmpty = 0x7f0a0016;
		public static final int clipboardManager_copied = 0x7f0a0017;
		public static final int clipboardManager_dataAlreadyCopied = 0x7f0a0018;
		public static final int clipboardManager_foundedAtStartup = 0x7f0a0019;
		public static final int clipboardManager_from = 0x7f0a001a;
		public static final int clipboardManager_historyCleared = 0x7f0a001b;
		public static final int clipboardManager_name = 0x7f0a001c;
		public static final int clipboardManager_saveChanges = 0x7f0a001d;
		public static final int clipboardManager_textOnly = 0x7f0a001e;
		/**
		 * The cursorService_ pair takes 0x7f0a001f and 0x7f0a0020.
		 */
		public static final int cursorService_cursorImageTooBig = 0x7f0a001f;
		public static final int cursorService_unableToBindService = 0x7f0a0020;
		/**
		 * The fileDialog_ pair takes 0x7f0a0021 and 0x7f0a0022.
		 */
		public static final int fileDialog_cancelSelection = 0x7f0a0021;
		public static final int fileDialog_selectThisFolder = 0x7f0a0022;
		/**
		 * The fragmentGestures_ names take sixteen ids, 0x7f0a0023 through 0x7f0a0032. Five stems
		 * each come as a Description, Subtitle and Title triple in that letter order, which makes
		 * fifteen, plus the single informations entry. builtinAppTools, for example, holds
		 * 0x7f0a0023 to 0x7f0a0025.
		 */
		public static final int fragmentGestures_builtinAppToolsDescription = 0x7f0a0023;
		public static final int fragmentGestures_builtinAppToolsSubtitle = 0x7f0a0024;
		public static final int fragmentGestures_builtinAppToolsTitle = 0x7f0a0025;
		public static final int fragmentGestures_croppedDiagonalScreenshotDescription = 0x7f0a0026;
		public static final int fragmentGestures_croppedDiagonalScreenshotSubtitle = 0x7f0a0027;
		public static final int fragmentGestures_croppedDiagonalScreenshotTitle = 0x7f0a0028;
		public static final int fragmentGestures_croppedScreenshotDescription = 0x7f0a0029;
		public static final int fragmentGestures_croppedScreenshotSubtitle = 0x7f0a002a;
		public static final int fragmentGestures_croppedScreenshotTitle = 0x7f0a002b;
		public static final int fragmentGestures_fullscreenScreenshotDescription = 0x7f0a002c;
		public static final int fragmentGestures_fullscreenScreenshotSubtitle = 0x7f0a002d;
		public static final int fragmentGestures_fullscreenScreenshotTitle = 0x7f0a002e;
		/**
		 * Sits between the fullscreenScreenshot triple and the performBackAction triple because
		 * 'i' falls between 'f' and 'p'.
		 */
		public static final int fragmentGestures_informations = 0x7f0a002f;
		public static final int fragmentGestures_performBackActionDescription = 0x7f0a0030;
		public static final int fragmentGestures_performBackActionSubtitle = 0x7f0a0031;
		public static final int fragmentGestures_performBackActionTitle = 0x7f0a0032;
		/**
		 * The fragmentMain_ names take fifty-one ids, 0x7f0a0033 through 0x7f0a0065, the
		 * third-largest group after settings_ and general_. The four names that start with an
		 * uppercase letter, from RootPermissions to XposedModuleNotActivated, sort ahead of
		 * accountEmailLinker and so get the lowest ids in the group.
		 */
		public static final int fragmentMain_RootPermissions = 0x7f0a0033;
		public static final int fragmentMain_XposedFrameworkInstalled = 0x7f0a0034;
		public static final int fragmentMain_XposedFrameworkNotInstalled = 0x7f0a0035;
		public static final int fragmentMain_XposedModuleNotActivated = 0x7f0a0036;
		public static final int fragmentMain_accountEmailLinker = 0x7f0a0037;
		public static final int fragmentMain_addNewAccountInAdroidSettingsPageInstructions = 0x7f0a0038;
		public static final int fragmentMain_administrativePermissions = 0x7f0a0039;
		public static final int fragmentMain_alreadyPaidQuestion = 0x7f0a003a;
		public static final int fragmentMain_chooseWhichSensorToEnable = 0x7f0a003b;
		public static final int fragmentMain_clickButtonToSendEmailWithSPenData = 0x7f0a003c;
		public static final int fragmentMain_compatibleDeviceWithSPen = 0x7f0a003d;
		public static final int fragmentMain_distanceLevels = 0x7f0a003e;
		public static final int fragmentMain_distanceLevelsNot = 0x7f0a003f;
		public static final int fragmentMain_emailAccountChooserForPayPal = 0x7f0a0040;
		public static final int fragmentMain_hardwareInformationsNotFound = 0x7f0a0041;
		public static final int fragmentMain_keypadDeviceFound = 0x7f0a0042;
		/**
		 * licenceDescriptionNotPayed and licenceTitle come before licenseFileCorrupted because the
		 * names are compared as spelled and 'c' sorts before 's'.
		 */
		public static final int fragmentMain_licenceDescriptionNotPayed = 0x7f0a0043;
		public static final int fragmentMain_licenceTitle = 0x7f0a0044;
		public static final int fragmentMain_licenseFileCorrupted = 0x7f0a0045;
		public static final int fragmentMain_licenseFileCorruptedDescription = 0x7f0a0046;
		public static final int fragmentMain_minimumAndroidPermissions = 0x7f0a0047;
		public static final int fragmentMain_minimumAndroidVersion = 0x7f0a0048;
		public static final int fragmentMain_minimumRequisites = 0x7f0a0049;
		public static final int fragmentMain_newUserQuestion = 0x7f0a004a;
		public static final int fragmentMain_notListedHere = 0x7f0a004b;
		public static final int fragmentMain_payWithPayPal = 0x7f0a004c;
		public static final int fragmentMain_pressureLevels = 0x7f0a004d;
		public static final int fragmentMain_recheckLicenseViaInternet = 0x7f0a004e;
		public static final int fragmentMain_sendEmailToProgrammer = 0x7f0a004f;
		public static final int fragmentMain_sendEmailWith = 0x7f0a0050;
		public static final int fragmentMain_sensorOnOffEvent = 0x7f0a0051;
		public static final int fragmentMain_sensorProgressiveValue = 0x7f0a0052;
		public static final int fragmentMain_signalErrorViaEmail = 0x7f0a0053;
		public static final int fragmentMain_spenDeviceNotFound = 0x7f0a0054;
		public static final int fragmentMain_stylusCapabilitiesDescription = 0x7f0a0055;
		public static final int fragmentMain_supportedDevices = 0x7f0a0056;
		public static final int fragmentMain_supportedDevicesDescription = 0x7f0a0057;
		public static final int fragmentMain_swDescription = 0x7f0a0058;
		public static final int fragmentMain_swDescriptionTitle = 0x7f0a0059;
		public static final int fragmentMain_tiltLevels = 0x7f0a005a;
		public static final int fragmentMain_tiltLevelsNot = 0x7f0a005b;
		public static final int fragmentMain_touchscreenDeviceFound = 0x7f0a005c;
		public static final int fragmentMain_unknowSensorsFoundWouldYouDebug = 0x7f0a005d;
		public static final int fragmentMain_unmanagedStylusSensors = 0x7f0a005e;
		public static final int fragmentMain_unsupportedDevice = 0x7f0a005f;
		public static final int fragmentMain_unsupportedDeviceButWithSPen = 0x7f0a0060;
		public static final int fragmentMain_unsupportedDeviceWithoutSPen = 0x7f0a0061;
		public static final int fragmentMain_visitFacebookPage = 0x7f0a0062;
		public static final int fragmentMain_visitGooglePlusCommunity = 0x7f0a0063;
		public static final int fragmentMain_waitingMessage_Root = 0x7f0a0064;
		public static final int fragmentMain_yourDevice = 0x7f0a0065;
		/**
		 * The general_ names take fifty-five ids, 0x7f0a0066 through 0x7f0a009c, the largest group
		 * outside settings_. Category sorts first because of its uppercase initial.
		 */
		public static final int general_Category = 0x7f0a0066;
		public static final int general_advanced = 0x7f0a0067;
		public static final int general_advice = 0x7f0a0068;
		public static final int general_all = 0x7f0a0069;
		public static final int general_app = 0x7f0a006a;
		public static final int general_aspect = 0x7f0a006b;
		public static final int general_automatic = 0x7f0a006c;
		public static final int general_cancel = 0x7f0a006d;
		public static final int general_capabilities = 0x7f0a006e;
		public static final int general_collectingData = 0x7f0a006f;
		public static final int general_color = 0x7f0a0070;
		public static final int general_default = 0x7f0a0071;
		public static final int general_delete = 0x7f0a0072;
		public static final int general_drawOverOtherAppPermissionDialogNotFoundError = 0x7f0a0073;
		public static final int general_empty = 0x7f0a0074;
		/**
		 * The error-prefixed names follow in a run of eight from 0x7f0a0075. errorsOccurredCount
		 * comes after errorTimeout at 0x7f0a007c because uppercase 'T' sorts before lowercase 's'.
		 */
		public static final int general_error = 0x7f0a0075;
		public static final int general_errorAuthentication = 0x7f0a0076;
		public static final int general_errorCode = 0x7f0a0077;
		public static final int general_errorConnection = 0x7f0a0078;
		public static final int general_errorNetwork = 0x7f0a0079;
		public static final int general_errorParser = 0x7f0a007a;
		public static final int general_errorServer = 0x7f0a007b;
		public static final int general_errorTimeout = 0x7f0a007c;
		public static final int general_errorsOccurredCount = 0x7f0a007d;
		public static final int general_events = 0x7f0a007e;
		public static final int general_features = 0x7f0a007f;
		public static final int general_fileNotFound = 0x7f0a0080;
		public static final int general_forEditing = 0x7f0a0081;
		public static final int general_initialHardwareInformationsNotFound = 0x7f0a0082;
		public static final int general_moveTo = 0x7f0a0083;
		public static final int general_no = 0x7f0a0084;
		public static final int general_none = 0x7f0a0085;
		public static final int general_notAvailable = 0x7f0a0086;
		public static final int general_ok = 0x7f0a0087;
		public static final int general_oneOrMorePermissionsWereDenied = 0x7f0a0088;
		public static final int general_openWith = 0x7f0a0089;
		public static final int general_optional = 0x7f0a008a;
		public static final int general_performances = 0x7f0a008b;
		public static final int general_permissionNotGranted = 0x7f0a008c;
		public static final int general_preparing = 0x7f0a008d;
		public static final int general_resetAdvice = 0x7f0a008e;
		public static final int general_resetAdviceTitle = 0x7f0a008f;
		public static final int general_resetDynamic = 0x7f0a0090;
		public static final int general_resetSettings = 0x7f0a0091;
		public static final int general_save = 0x7f0a0092;
		public static final int general_screenshot = 0x7f0a0093;
		public static final int general_share = 0x7f0a0094;
		public static final int general_stylus = 0x7f0a0095;
		public static final int general_supportedByLollipopOrNewer = 0x7f0a0096;
		public static final int general_system = 0x7f0a0097;
		public static final int general_thereWereSomeProblemsDuringTheOperationPleaseTryAgain = 0x7f0a0098;
		public static final int general_unassigned = 0x7f0a0099;
		public static final int general_unknown = 0x7f0a009a;
		public static final int general_waiting = 0x7f0a009b;
		public static final int general_yes = 0x7f0a009c;
		/**
		 * The iconPackImporter_ names take twenty-five ids, 0x7f0a009d through 0x7f0a00b5.
		 * sourceTypeAPKfile sorts ahead of sourceTypeAdvice because uppercase 'P' comes before
		 * lowercase 'd'.
		 */
		public static final int iconPackImporter_chooseSourceType = 0x7f0a009d;
		public static final int iconPackImporter_confirmDeleteIconPack = 0x7f0a009e;
		public static final int iconPackImporter_detectingImporter = 0x7f0a009f;
		public static final int iconPackImporter_executeIconAppAssociation = 0x7f0a00a0;
		public static final int iconPackImporter_fileNotFound = 0x7f0a00a1;
		public static final int iconPackImporter_holdDownToRemove = 0x7f0a00a2;
		public static final int iconPackImporter_iconAppAssociationCompleted = 0x7f0a00a3;
		public static final int iconPackImporter_iconsImportedSuccessfully = 0x7f0a00a4;
		public static final int iconPackImporter_importingIcons = 0x7f0a00a5;
		public static final int iconPackImporter_importingIconsProgression = 0x7f0a00a6;
		public static final int iconPackImporter_internalName = 0x7f0a00a7;
		public static final int iconPackImporter_linkedTo = 0x7f0a00a8;
		public static final int iconPackImporter_noImporterFound = 0x7f0a00a9;
		public static final int iconPackImporter_pleaseChooseAnIconPack = 0x7f0a00aa;
		public static final int iconPackImporter_preparingComponents = 0x7f0a00ab;
		public static final int iconPackImporter_showOldIcons = 0x7f0a00ac;
		public static final int iconPackImporter_sourceTypeAPKfile = 0x7f0a00ad;
		public static final int iconPackImporter_sourceTypeAdvice = 0x7f0a00ae;
		public static final int iconPackImporter_sourceTypeFile = 0x7f0a00af;
		public static final int iconPackImporter_sourceTypeInstalledApp = 0x7f0a00b0;
		public static final int iconPackImporter_title = 0x7f0a00b1;
		public static final int iconPackImporter_unableToFindValidImporter = 0x7f0a00b2;
		public static final int iconPackImporter_unableToReadIconPackData = 0x7f0a00b3;
		public static final int iconPackImporter_unableToUseInstalledApp = 0x7f0a00b4;
		public static final int iconPackImporter_usefulIcons = 0x7f0a00b5;
		/**
		 * The launcherActivity_ names take five ids, 0x7f0a00b6 through 0x7f0a00ba.
		 */
		public static final int launcherActivity_installedInExternalSD = 0x7f0a00b6;
		public static final int launcherActivity_noRootPermissions = 0x7f0a00b7;
		public static final int launcherActivity_warningDisableAdministrativePermissions = 0x7f0a00b8;
		public static final int launcherActivity_warningSELinux = 0x7f0a00b9;
		public static final int launcherActivity_warningSELinuxNeedToBeLowered = 0x7f0a00ba;
		/**
		 * The magnifier_ names take fourteen ids, 0x7f0a00bb through 0x7f0a00c8. Each of
		 * heightPerfentage, maxZoomLevel and minZoomLevel is directly followed by its EditingTitle
		 * partner, so each pair holds two neighbouring values. For heightPerfentage these are
		 * 0x7f0a00bf and 0x7f0a00c0.
		 */
		public static final int magnifier_description = 0x7f0a00bb;
		public static final int magnifier_filterType = 0x7f0a00bc;
		public static final int magnifier_filterTypeLinear = 0x7f0a00bd;
		public static final int magnifier_filterTypeNearest = 0x7f0a00be;
		public static final int magnifier_heightPerfentage = 0x7f0a00bf;
		public static final int magnifier_heightPerfentageEditingTitle = 0x7f0a00c0;
		public static final int magnifier_maxZoomLevel = 0x7f0a00c1;
		public static final int magnifier_maxZoomLevelEditingTitle = 0x7f0a00c2;
		public static final int magnifier_minZoomLevel = 0x7f0a00c3;
		public static final int magnifier_minZoomLevelEditingTitle = 0x7f0a00c4;
		public static final int magnifier_opengl2notSupported = 0x7f0a00c5;
		public static final int magnifier_showBorder = 0x7f0a00c6;
		public static final int magnifier_title = 0x7f0a00c7;
		public static final int magnifier_usageInformations = 0x7f0a00c8;
		/**
		 * The mainActivity_ names take ten ids, 0x7f0a00c9 through 0x7f0a00d2.
		 */
		public static final int mainActivity_errorEmailAccountsNotFound = 0x7f0a00c9;
		public static final int mainActivity_errorLicenseMessage = 0x7f0a00ca;
		public static final int mainActivity_errorLicenseNotFoundForEmail = 0x7f0a00cb;
		public static final int mainActivity_errorPayPalInvalidConfiguration = 0x7f0a00cc;
		public static final int mainActivity_errorPayPalPaymentRejected = 0x7f0a00cd;
		public static final int mainActivity_titleAbout = 0x7f0a00ce;
		public static final int mainActivity_titleGestures = 0x7f0a00cf;
		public static final int mainActivity_titleInformations = 0x7f0a00d0;
		public static final int mainActivity_titleSettings = 0x7f0a00d1;
		public static final int mainActivity_waitingRootAndUniqueIDDescription = 0x7f0a00d2;
		/**
		 * The ocr_ names take twenty-three ids, 0x7f0a00d3 through 0x7f0a00e9. They include an
		 * ocr_preference_ run of eight, 0x7f0a00df to 0x7f0a00e6. languageFileInstallationError
		 * sorts before languageFileInstalled because 'a' comes before 'e' after the shared
		 * "Install".
		 */
		public static final int ocr_description = 0x7f0a00d3;
		public static final int ocr_detectionRunning = 0x7f0a00d4;
		public static final int ocr_downloading_language = 0x7f0a00d5;
		public static final int ocr_installed = 0x7f0a00d6;
		public static final int ocr_languageFileDownloaded = 0x7f0a00d7;
		public static final int ocr_languageFileInstallationError = 0x7f0a00d8;
		public static final int ocr_languageFileInstalled = 0x7f0a00d9;
		public static final int ocr_languageInstallationError = 0x7f0a00da;
		public static final int ocr_languageInstalled = 0x7f0a00db;
		public static final int ocr_languageInstalling = 0x7f0a00dc;
		public static final int ocr_name = 0x7f0a00dd;
		public static final int ocr_popup_footer = 0x7f0a00de;
		public static final int ocr_preference_anotherDownloadInProgress = 0x7f0a00df;
		public static final int ocr_preference_coreVersion = 0x7f0a00e0;
		public static final int ocr_preference_dataFolder = 0x7f0a00e1;
		public static final int ocr_preference_downloadLanguages = 0x7f0a00e2;
		public static final int ocr_preference_enabled = 0x7f0a00e3;
		public static final int ocr_preference_languageHelp = 0x7f0a00e4;
		public static final int ocr_preference_languages = 0x7f0a00e5;
		public static final int ocr_unavailable = 0x7f0a00e6;
		/**
		 * useDetectedTextAction and its two underscore variants close the group at 0x7f0a00e7 to
		 * 0x7f0a00e9. The bare name comes first because it is a prefix of the other two.
		 */
		public static final int ocr_useDetectedTextAction = 0x7f0a00e7;
		public static final int ocr_useDetectedTextAction_copyToClipboard = 0x7f0a00e8;
		public static final int ocr_useDetectedTextAction_none = 0x7f0a00e9;
		/**
		 * The popupCommander_ names take fourteen ids, 0x7f0a00ea through 0x7f0a00f7.
		 */
		public static final int popupCommander_applicationChooserInstalledApps = 0x7f0a00ea;
		public static final int popupCommander_applicationChooserSPenActions = 0x7f0a00eb;
		public static final int popupCommander_applicationChooserSystemActivities = 0x7f0a00ec;
		public static final int popupCommander_chooseAnApplication = 0x7f0a00ed;
		public static final int popupCommander_disableTouchscreen = 0x7f0a00ee;
		public static final int popupCommander_enableTouchscreen = 0x7f0a00ef;
		public static final int popupCommander_previousScreenshotIsOpened = 0x7f0a00f0;
		public static final int popupCommander_quickMenu = 0x7f0a00f1;
		public static final int popupCommander_quickMenuDescription = 0x7f0a00f2;
		public static final int popupCommander_removeCurrent = 0x7f0a00f3;
		public static final int popupCommander_title = 0x7f0a00f4;
		public static final int popupCommander_typeBlurredCircular = 0x7f0a00f5;
		public static final int popupCommander_typeStandard = 0x7f0a00f6;
		public static final int popupCommander_unableToLaunchApplication = 0x7f0a00f7;
		/**
		 * The postIT_ names take eleven ids, 0x7f0a00f8 through 0x7f0a0102. The eight postIT_menu_
		 * entries sit together from 0x7f0a00f9 to 0x7f0a0100. The lower half of the value first
		 * needs three hex digits at 0x7f0a0100.
		 */
		public static final int postIT_errorSaveFile = 0x7f0a00f8;
		public static final int postIT_menu_hideIfFullscreenDetected = 0x7f0a00f9;
		public static final int postIT_menu_nextBackgroundColor = 0x7f0a00fa;
		public static final int postIT_menu_saveAsPictureFile = 0x7f0a00fb;
		public static final int postIT_menu_showHorizontalLines = 0x7f0a00fc;
		public static final int postIT_menu_showVerticalLines = 0x7f0a00fd;
		public static final int postIT_menu_sureToDelete = 0x7f0a00fe;
		public static final int postIT_menu_takeScreenshotAndImport = 0x7f0a00ff;
		public static final int postIT_menu_takeScreenshotAndImportToast = 0x7f0a0100;
		public static final int postIT_name = 0x7f0a0101;
		public static final int postIT_temporarilyDisabled = 0x7f0a0102;
		/**
		 * The scrapbook_ names take thirty-three ids, 0x7f0a0103 through 0x7f0a0123.
		 */
		public static final int scrapbook_addCategoryNameTitle = 0x7f0a0103;
		public static final int scrapbook_alreadyExists = 0x7f0a0104;
		public static final int scrapbook_areYouSureDeleteCategory = 0x7f0a0105;
		public static final int scrapbook_areYouSureDeleteEmptyCategory = 0x7f0a0106;
		public static final int scrapbook_areYouSureYouWantToDelete = 0x7f0a0107;
		public static final int scrapbook_categoryAlreadyExists = 0x7f0a0108;
		public static final int scrapbook_convertToFloatingWindow = 0x7f0a0109;
		public static final int scrapbook_description = 0x7f0a010a;
		public static final int scrapbook_eliminationDoneSuccessfully = 0x7f0a010b;
		public static final int scrapbook_myScrapbookCategory = 0x7f0a010c;
		public static final int scrapbook_newCategoryAddedSuccessfully = 0x7f0a010d;
		public static final int scrapbook_numberOfColumns = 0x7f0a010e;
		public static final int scrapbook_numberOfColumnsDescription = 0x7f0a010f;
		public static final int scrapbook_pleaseWaitWhileStartingBackgroundService = 0x7f0a0110;
		/**
		 * Each Plural name sits just before its Single partner because 'P' sorts before 'S'. For
		 * postITsMoveToOtherCategory these are 0x7f0a0111 and 0x7f0a0112.
		 */
		public static final int scrapbook_postITsMoveToOtherCategoryPlural = 0x7f0a0111;
		public static final int scrapbook_postITsMoveToOtherCategorySingle = 0x7f0a0112;
		public static final int scrapbook_postITsRestoredAsFloatableWindowsPlural = 0x7f0a0113;
		public static final int scrapbook_postITsRestoredAsFloatableWindowsSingle = 0x7f0a0114;
		public static final int scrapbook_selectDestinationCategory = 0x7f0a0115;
		public static final int scrapbook_selectedItemsDontNeedChanges = 0x7f0a0116;
		public static final int scrapbook_sendThisImageToYourScrapbook = 0x7f0a0117;
		public static final int scrapbook_sendTo = 0x7f0a0118;
		public static final int scrapbook_sendToScrapbookDone = 0x7f0a0119;
		public static final int scrapbook_sendToScrapbookUnableToSaveImageAsPNG = 0x7f0a011a;
		public static final int scrapbook_sendingToScrapbookWillCommitAllChangesAsPNGFile = 0x7f0a011b;
		public static final int scrapbook_thisItemIsCurrentlyDisabled = 0x7f0a011c;
		public static final int scrapbook_title = 0x7f0a011d;
		public static final int scrapbook_unableToCreateNewCategory = 0x7f0a011e;
		public static final int scrapbook_unableToDeleteCategory = 0x7f0a011f;
		public static final int scrapbook_unableToDetectStylus = 0x7f0a0120;
		public static final int scrapbook_unableToRemoveThisSpecialCategory = 0x7f0a0121;
		public static final int scrapbook_unableToStartBackgroundService = 0x7f0a0122;
		public static final int scrapbook_waitingStylusDetection = 0x7f0a0123;
		/**
		 * The screenshotResizer_ names take eighteen ids, 0x7f0a0124 through 0x7f0a0135.
		 */
		public static final int screenshotResizer_askDiscardScreenshot = 0x7f0a0124;
		public static final int screenshotResizer_discard = 0x7f0a0125;
		public static final int screenshotResizer_endPreviousEditing = 0x7f0a0126;
		public static final int screenshotResizer_imageSaved = 0x7f0a0127;
		public static final int screenshotResizer_imageTooBigScaledToFitScreen = 0x7f0a0128;
		public static final int screenshotResizer_informations = 0x7f0a0129;
		public static final int screenshotResizer_opacity = 0x7f0a012a;
		public static final int screenshotResizer_penStyleEditor = 0x7f0a012b;
		public static final int screenshotResizer_preparingImageForSaving = 0x7f0a012c;
		public static final int screenshotResizer_preparingImageForSharing = 0x7f0a012d;
		public static final int screenshotResizer_screenshotCaptured = 0x7f0a012e;
		public static final int screenshotResizer_shareScreenshot = 0x7f0a012f;
		public static final int screenshotResizer_size = 0x7f0a0130;
		public static final int screenshotResizer_smoothOutlines = 0x7f0a0131;
		public static final int screenshotResizer_superSmoothness = 0x7f0a0132;
		public static final int screenshotResizer_title = 0x7f0a0133;
		public static final int screenshotResizer_unableToSaveAsPNG = 0x7f0a0134;
		public static final int screenshotResizer_unableToSavePNG = 0x7f0a0135;
		/**
		 * The selinux_ prefix has this one id, 0x7f0a0136.
		 */
		public static final int selinux_errorChangeEnforcing = 0x7f0a0136;
		/**
		 * The settings_ names take 216 ids, 0x7f0a0137 through 0x7f0a020e, about 38 percent of the
		 * 573 in StringIds. Inside the group, sub-prefixes cluster the same way the top-level
		 * prefixes do, because names are compared character by character.
		 */
		public static final int settings_advancedSettings = 0x7f0a0137;
		public static final int settings_advancedSettingsDescription = 0x7f0a0138;
		public static final int settings_allowKeypadControl = 0x7f0a0139;
		public static final int settings_allowTouchscreenBlockToggle = 0x7f0a013a;
		public static final int settings_alreadySelected = 0x7f0a013b;
		public static final int settings_applicationShortcuts = 0x7f0a013c;
		public static final int settings_applicationShortcutsGraphicalDescription = 0x7f0a013d;
		public static final int settings_applicationShortcutsNumberOfShortcuts = 0x7f0a013e;
		public static final int settings_applicationShortcutsShowSystemApps = 0x7f0a013f;
		public static final int settings_applicationShortcutsShowSystemAppsDescription = 0x7f0a0140;
		/**
		 * builtinAppsDescription and builtinAppsTitle come before every builtinApps_ name because
		 * 'D' and 'T' sort below the underscore character.
		 */
		public static final int settings_builtinAppsDescription = 0x7f0a0141;
		public static final int settings_builtinAppsTitle = 0x7f0a0142;
		/**
		 * The settings_builtinApps_ names take eighteen ids, 0x7f0a0143 through 0x7f0a0154.
		 * Fourteen of them, 0x7f0a0144 to 0x7f0a0151, share the further prefix clipboardManager_.
		 */
		public static final int settings_builtinApps_clipboardEnabled = 0x7f0a0143;
		public static final int settings_builtinApps_clipboardManager_buttonsInteractionsGesturesCategory = 0x7f0a0144;
		public static final int settings_builtinApps_clipboardManager_enableDeleteButtonLongPress = 0x7f0a0145;
		public static final int settings_builtinApps_clipboardManager_enableDeleteButtonLongPressDescription = 0x7f0a0146;
		public static final int settings_builtinApps_clipboardManager_enableLeftRightSwipeGestures = 0x7f0a0147;
		public static final int settings_builtinApps_clipboardManager_enableLeftRightSwipeGesturesDescription = 0x7f0a0148;
		public static final int settings_builtinApps_clipboardManager_fadePopupAfterCopy = 0x7f0a0149;
		public static final int settings_builtinApps_clipboardManager_fadePopupAfterCopyDescription = 0x7f0a014a;
		public static final int settings_builtinApps_clipboardManager_fadePopupAfterCopyEditingTitle = 0x7f0a014b;
		public static final int settings_builtinApps_clipboardManager_limitTextLength = 0x7f0a014c;
		public static final int settings_builtinApps_clipboardManager_limitTextLengthEditingTitle = 0x7f0a014d;
		public static final int settings_builtinApps_clipboardManager_longPressTextWhenInTextMode = 0x7f0a014e;
		public static final int settings_builtinApps_clipboardManager_longPressTextWhenInTextModeDescription = 0x7f0a014f;
		public static final int settings_builtinApps_clipboardManager_useDeleteButtonWithStylusOnly = 0x7f0a0150;
		public static final int settings_builtinApps_clipboardManager_useDeleteButtonWithStylusOnlyDescription = 0x7f0a0151;
		/**
		 * listApps follows the clipboardManager_ run because 'l' sorts after 'c'.
		 */
		public static final int settings_builtinApps_listApps = 0x7f0a0152;
		public static final int settings_builtinApps_openMenu = 0x7f0a0153;
		public static final int settings_builtinApps_openMenuDescription = 0x7f0a0154;
		public static final int settings_chooseConfirmed = 0x7f0a0155;
		public static final int settings_chooseKeypadInputDevice = 0x7f0a0156;
		public static final int settings_chooseSPenDeviceInputDevice = 0x7f0a0157;
		public static final int settings_chooseTouchscreenInputDevice = 0x7f0a0158;
		public static final int settings_configure = 0x7f0a0159;
		public static final int settings_currentValue = 0x7f0a015a;
		/**
		 * The cursor-prefixed settings run from cursorColor at 0x7f0a015b to cursorUseImageTitle
		 * at 0x7f0a016b. cursorColor follows currentValue because "cur" is shared and then 'r'
		 * sorts before 's'.
		 */
		public static final int settings_cursorColor = 0x7f0a015b;
		public static final int settings_cursorDimensions = 0x7f0a015c;
		public static final int settings_cursorDimensionsEditingTitle = 0x7f0a015d;
		public static final int settings_cursorGranularity = 0x7f0a015e;
		public static final int settings_cursorGranularityEditingTitle = 0x7f0a015f;
		public static final int settings_cursorHideOnTouch = 0x7f0a0160;
		public static final int settings_cursorHideOnTouchDescription = 0x7f0a0161;
		public static final int settings_cursorImageOffsetX = 0x7f0a0162;
		public static final int settings_cursorImageOffsetY = 0x7f0a0163;
		public static final int settings_cursorImageScaleFactorTitle = 0x7f0a0164;
		public static final int settings_cursorSettingsDescription = 0x7f0a0165;
		public static final int settings_cursorSettingsTitle = 0x7f0a0166;
		public static final int settings_cursorShowCoordinates = 0x7f0a0167;
		public static final int settings_cursorShowCoordinatesDescription = 0x7f0a0168;
		public static final int settings_cursorShowDistance = 0x7f0a0169;
		public static final int settings_cursorShowDistanceDescription = 0x7f0a016a;
		public static final int settings_cursorUseImageTitle = 0x7f0a016b;
		public static final int settings_disableKeypadWhenNearScreen = 0x7f0a016c;
		public static final int settings_disableKeypadWhenNearScreenDescription = 0x7f0a016d;
		public static final int settings_disableKeypadWhenTouchscreenIsDisabledDescription = 0x7f0a016e;
		public static final int settings_disableKeypadWhenTouchscreenIsDisabledTitle = 0x7f0a016f;
		/**
		 * The displayScaleFactor entries take six ids, 0x7f0a0170 to 0x7f0a0175. The bare name
		 * comes first, and displayScaleFactorTitle comes last because 'T' sorts after 'I' and the
		 * second 'T' of TextTitle is compared later.
		 */
		public static final int settings_displayScaleFactor = 0x7f0a0170;
		public static final int settings_displayScaleFactorIconsDescription = 0x7f0a0171;
		public static final int settings_displayScaleFactorIconsTitle = 0x7f0a0172;
		public static final int settings_displayScaleFactorTextDescription = 0x7f0a0173;
		public static final int settings_displayScaleFactorTextTitle = 0x7f0a0174;
		public static final int settings_displayScaleFactorTitle = 0x7f0a0175;
		public static final int settings_drawingFramerateLimit = 0x7f0a0176;
		public static final int settings_drawingFramerateLimitEditingTitle = 0x7f0a0177;
		/**
		 * drawingTypeTitle precedes the four drawingType_ ids, 0x7f0a0179 to 0x7f0a017c, because
		 * 'T' sorts below the underscore.
		 */
		public static final int settings_drawingTypeTitle = 0x7f0a0178;
		public static final int settings_drawingType_hardwareAsync = 0x7f0a0179;
		public static final int settings_drawingType_hardwareSurface = 0x7f0a017a;
		public static final int settings_drawingType_hardwareSurfaceTextured = 0x7f0a017b;
		public static final int settings_drawingType_software = 0x7f0a017c;
		public static final int settings_errorSave = 0x7f0a017d;
		public static final int settings_gesturesCategory = 0x7f0a017e;
		public static final int settings_gesturesCategoryDescription = 0x7f0a017f;
		public static final int settings_gesturesDisabledByAppAdviceForLollipop = 0x7f0a0180;
		public static final int settings_gesturesDisabledByAppDescription = 0x7f0a0181;
		public static final int settings_gesturesDisabledByAppListDescription = 0x7f0a0182;
		public static final int settings_gesturesDisabledByAppTitle = 0x7f0a0183;
		public static final int settings_gesturesPathColor = 0x7f0a0184;
		public static final int settings_gesturesPathEditingTitle = 0x7f0a0185;
		public static final int settings_gesturesPathEffect = 0x7f0a0186;
		/**
		 * The numbered effects follow the bare gesturesPathEffect at 0x7f0a0186, so effect 0 is
		 * 0x7f0a0187 and effect 1 is 0x7f0a0188. An effect number n maps to 0x7f0a0187 + n for
		 * these two only.
		 */
		public static final int settings_gesturesPathEffect0 = 0x7f0a0187;
		public static final int settings_gesturesPathEffect1 = 0x7f0a0188;
		public static final int settings_gesturesPathWidth = 0x7f0a0189;
		public static final int settings_gesturesRingColor = 0x7f0a018a;
		public static final int settings_gesturesScreenshotAddAdditionalRotation = 0x7f0a018b;
		/**
		 * The rotation suffixes are ordered as text, not as numbers: 0 is 0x7f0a018c, 180 is
		 * 0x7f0a018d, 270 is 0x7f0a018e and 90 is 0x7f0a018f. Code that maps degrees to one of
		 * these must choose by name. Adding 90 degrees does not mean adding one to the id.
		 */
		public static final int settings_gesturesScreenshotAdditionalRotation0 = 0x7f0a018c;
		public static final int settings_gesturesScreenshotAdditionalRotation180 = 0x7f0a018d;
		public static final int settings_gesturesScreenshotAdditionalRotation270 = 0x7f0a018e;
		public static final int settings_gesturesScreenshotAdditionalRotation90 = 0x7f0a018f;
		/**
		 * The Help entry follows the four rotation ids because the digit '9' (57) sorts before 'H'
		 * (72).
		 */
		public static final int settings_gesturesScreenshotAdditionalRotationHelp = 0x7f0a0190;
		public static final int settings_gesturesScreenshotCheckIntegrity = 0x7f0a0191;
		public static final int settings_gesturesScreenshotCheckIntegrityDescription = 0x7f0a0192;
		public static final int settings_gesturesScreenshotChooseAppWhenTaken = 0x7f0a0193;
		public static final int settings_gesturesScreenshotChooseAppWhenTakenDescription = 0x7f0a0194;
		public static final int settings_gesturesScreenshotDelayDescription = 0x7f0a0195;
		public static final int settings_gesturesScreenshotDelayTitle = 0x7f0a0196;
		public static final int settings_gesturesScreenshotHoldingDelayDescription = 0x7f0a0197;
		public static final int settings_gesturesScreenshotHoldingDelayTitle = 0x7f0a0198;
		public static final int settings_gesturesScreenshotIncludeCursor = 0x7f0a0199;
		public static final int settings_gesturesScreenshotMethod = 0x7f0a019a;
		/**
		 * gesturesSensivityOfDrawing and its two partners come after the Screenshot entries
		 * because "Sc" sorts before "Se".
		 */
		public static final int settings_gesturesSensivityOfDrawing = 0x7f0a019b;
		public static final int settings_gesturesSensivityOfDrawingDescription = 0x7f0a019c;
		public static final int settings_gesturesSensivityOfDrawingEditingTitle = 0x7f0a019d;
		public static final int settings_grayscaleIcons = 0x7f0a019e;
		public static final int settings_grayscaleIconsDescription = 0x7f0a019f;
		public static final int settings_keyboardAllowSwitching = 0x7f0a01a0;
		public static final int settings_keyboardSwitchToggle = 0x7f0a01a1;
		public static final int settings_keyboardSwitchToggleDescription = 0x7f0a01a2;
		/**
		 * keyboardSwitchingWhenInserted and its Removed partner come after
		 * keyboardSwitchToggleDescription because uppercase 'T' sorts before lowercase 'i' at that
		 * position.
		 */
		public static final int settings_keyboardSwitchingWhenInserted = 0x7f0a01a3;
		public static final int settings_keyboardSwitchingWhenRemoved = 0x7f0a01a4;
		public static final int settings_keypadControlInfo = 0x7f0a01a5;
		public static final int settings_notificationBarCategory = 0x7f0a01a6;
		public static final int settings_notificationBarCategoryDescription = 0x7f0a01a7;
		/**
		 * notificationsDescription follows notificationBarCategoryDescription because 'B' sorts
		 * before 's'.
		 */
		public static final int settings_notificationsDescription = 0x7f0a01a8;
		public static final int settings_notificationsTitle = 0x7f0a01a9;
		public static final int settings_openIconPackImporter = 0x7f0a01aa;
		public static final int settings_openPopupWhenSpenRemoved = 0x7f0a01ab;
		public static final int settings_otherSettings = 0x7f0a01ac;
		public static final int settings_otherSettingsDescription = 0x7f0a01ad;
		public static final int settings_popupEnabled = 0x7f0a01ae;
		public static final int settings_popupEnabledDescription = 0x7f0a01af;
		public static final int settings_popupMovable = 0x7f0a01b0;
		public static final int settings_popupType = 0x7f0a01b1;
		/**
		 * The powerManagement entries take eight ids, 0x7f0a01b2 to 0x7f0a01b9. The name spelled
		 * powerMenagement follows at 0x7f0a01ba because 'e' sorts after 'a'.
		 */
		public static final int settings_powerManagement = 0x7f0a01b2;
		public static final int settings_powerManagementAppsListTitle = 0x7f0a01b3;
		public static final int settings_powerManagementDescription = 0x7f0a01b4;
		public static final int settings_powerManagementKeepScreenONByApps = 0x7f0a01b5;
		public static final int settings_powerManagementKeepScreenONByAppsInterval = 0x7f0a01b6;
		public static final int settings_powerManagementKeepScreenONByAppsIntervalEditingTitle = 0x7f0a01b7;
		public static final int settings_powerManagementLaunchAppOnRemoval = 0x7f0a01b8;
		public static final int settings_powerManagementTurnONScreenOnRemoval = 0x7f0a01b9;
		public static final int settings_powerMenagementKeepScreenONByAppsDescription = 0x7f0a01ba;
		/**
		 * The quickMenu entries take thirteen ids, 0x7f0a01bb to 0x7f0a01c7. The Alpha, Blurred
		 * and Dim settings are each followed by their EditingTitle partner.
		 */
		public static final int settings_quickMenuBackgroundAlpha = 0x7f0a01bb;
		public static final int settings_quickMenuBackgroundAlphaEditingTitle = 0x7f0a01bc;
		public static final int settings_quickMenuBackgroundBlurred = 0x7f0a01bd;
		public static final int settings_quickMenuBackgroundBlurredEditingTitle = 0x7f0a01be;
		public static final int settings_quickMenuBackgroundDim = 0x7f0a01bf;
		public static final int settings_quickMenuBackgroundDimEditingTitle = 0x7f0a01c0;
		public static final int settings_quickMenuBackgroundImage = 0x7f0a01c1;
		public static final int settings_quickMenuBackgroundImageBlurredDescription = 0x7f0a01c2;
		public static final int settings_quickMenuBackgroundImageDescription = 0x7f0a01c3;
		public static final int settings_quickMenuBackgroundImageRemove = 0x7f0a01c4;
		public static final int settings_quickMenuGraphicsCategory = 0x7f0a01c5;
		public static final int settings_quickMenuShowIconLabels = 0x7f0a01c6;
		public static final int settings_quickMenuTextColor = 0x7f0a01c7;
		public static final int settings_selinuxManagementDescription = 0x7f0a01c8;
		public static final int settings_selinuxManagementTitle = 0x7f0a01c9;
		public static final int settings_sendSamsungEvents = 0x7f0a01ca;
		public static final int settings_sendSamsungEventsDescription = 0x7f0a01cb;
		/**
		 * sendintentDescription, Help and Title sort ahead of the sendintent_ ids because their
		 * next letters are below the underscore. sendSamsungEvents precedes them all because
		 * uppercase 'S' sorts before 'i'.
		 */
		public static final int settings_sendintentDescription = 0x7f0a01cc;
		public static final int settings_sendintentHelp = 0x7f0a01cd;
		public static final int settings_sendintentTitle = 0x7f0a01ce;
		/**
		 * The settings_sendintent_ names take sixteen ids, 0x7f0a01cf through 0x7f0a01de. The six
		 * gestures_ entries hold 0x7f0a01cf to 0x7f0a01d4 and the ten stylus_ entries hold
		 * 0x7f0a01d5 to 0x7f0a01de.
		 */
		public static final int settings_sendintent_gestures_downward = 0x7f0a01cf;
		public static final int settings_sendintent_gestures_screenshotsaved = 0x7f0a01d0;
		public static final int settings_sendintent_gestures_screenshottaken = 0x7f0a01d1;
		public static final int settings_sendintent_gestures_toTheLeft = 0x7f0a01d2;
		public static final int settings_sendintent_gestures_toTheRight = 0x7f0a01d3;
		public static final int settings_sendintent_gestures_upward = 0x7f0a01d4;
		public static final int settings_sendintent_stylus_doublepress = 0x7f0a01d5;
		public static final int settings_sendintent_stylus_inscreen = 0x7f0a01d6;
		public static final int settings_sendintent_stylus_inserted = 0x7f0a01d7;
		public static final int settings_sendintent_stylus_keyback = 0x7f0a01d8;
		public static final int settings_sendintent_stylus_keymenu = 0x7f0a01d9;
		public static final int settings_sendintent_stylus_keywakeup = 0x7f0a01da;
		public static final int settings_sendintent_stylus_outscreen = 0x7f0a01db;
		public static final int settings_sendintent_stylus_raisescreen = 0x7f0a01dc;
		public static final int settings_sendintent_stylus_removed = 0x7f0a01dd;
		public static final int settings_sendintent_stylus_touchscreen = 0x7f0a01de;
		/**
		 * shortcut follows the sendintent_ block because 'h' sorts after 'e'.
		 */
		public static final int settings_shortcut = 0x7f0a01df;
		public static final int settings_showCursor = 0x7f0a01e0;
		public static final int settings_showCursorDescription = 0x7f0a01e1;
		public static final int settings_showNotificationShortcutBar = 0x7f0a01e2;
		public static final int settings_spenConfiguration = 0x7f0a01e3;
		public static final int settings_spenHideNotificationIcon = 0x7f0a01e4;
		public static final int settings_spenInsertingSound = 0x7f0a01e5;
		public static final int settings_spenInsertingSoundVolume = 0x7f0a01e6;
		public static final int settings_spenInsertingSoundVolumeEditingTitle = 0x7f0a01e7;
		public static final int settings_spenRemovingSound = 0x7f0a01e8;
		public static final int settings_spenRemovingSoundVolume = 0x7f0a01e9;
		public static final int settings_spenRemovingSoundVolumeEditingTitle = 0x7f0a01ea;
		public static final int settings_startAtBoot = 0x7f0a01eb;
		public static final int settings_touchscreenControlInfo = 0x7f0a01ec;
		public static final int settings_touchscreenFeaturesCategory = 0x7f0a01ed;
		public static final int settings_touchscreenFeaturesCategoryDescription = 0x7f0a01ee;
		public static final int settings_touchscreenUseLastToggleWhenSpenRemoved = 0x7f0a01ef;
		public static final int settings_unableToChangeWhileUnknownSensorTesting = 0x7f0a01f0;
		/**
		 * The settings_xposedModule_ names take thirty ids, 0x7f0a01f1 through 0x7f0a020e, and
		 * close the settings_ group. The four xpenInfo_ entries occupy the last ids, 0x7f0a020b to
		 * 0x7f0a020e, after xpen itself.
		 */
		public static final int settings_xposedModule_autoscrollEnabled = 0x7f0a01f1;
		public static final int settings_xposedModule_autoscrollEnabledDescription = 0x7f0a01f2;
		public static final int settings_xposedModule_autoscrollInformations = 0x7f0a01f3;
		public static final int settings_xposedModule_autoscrollTitle = 0x7f0a01f4;
		public static final int settings_xposedModule_currentSettingsReadOnly = 0x7f0a01f5;
		public static final int settings_xposedModule_currentSettingsReadOnlyInformations = 0x7f0a01f6;
		public static final int settings_xposedModule_description = 0x7f0a01f7;
		public static final int settings_xposedModule_getTextEverywhereEnabled = 0x7f0a01f8;
		public static final int settings_xposedModule_getTextEverywhereEnabledDescription = 0x7f0a01f9;
		public static final int settings_xposedModule_getTextEverywhereInformations = 0x7f0a01fa;
		public static final int settings_xposedModule_getTextEverywhereTitle = 0x7f0a01fb;
		public static final int settings_xposedModule_hintBackgroundColor = 0x7f0a01fc;
		public static final int settings_xposedModule_hintBorderColor = 0x7f0a01fd;
		public static final int settings_xposedModule_hintChangeCursorWhenActive = 0x7f0a01fe;
		public static final int settings_xposedModule_hintChangeCursorWhenActiveDescription = 0x7f0a01ff;
		public static final int settings_xposedModule_hintChangeCursorWhenActiveInformations = 0x7f0a0200;
		public static final int settings_xposedModule_hintCornerRadius = 0x7f0a0201;
		public static final int settings_xposedModule_hintCornerRadiusEditingTitle = 0x7f0a0202;
		public static final int settings_xposedModule_hintEnabled = 0x7f0a0203;
		public static final int settings_xposedModule_hintEnabledDescription = 0x7f0a0204;
		public static final int settings_xposedModule_hintTextColor = 0x7f0a0205;
		public static final int settings_xposedModule_hintTitle = 0x7f0a0206;
		public static final int settings_xposedModule_mainInformations = 0x7f0a0207;
		public static final int settings_xposedModule_notInstalled = 0x7f0a0208;
		public static final int settings_xposedModule_title = 0x7f0a0209;
		public static final int settings_xposedModule_xpen = 0x7f0a020a;
		public static final int settings_xposedModule_xpenInfo_autoscrollInteractiveArea = 0x7f0a020b;
		public static final int settings_xposedModule_xpenInfo_maxLengthOfText = 0x7f0a020c;
		public static final int settings_xposedModule_xpenInfo_showHintsAfter = 0x7f0a020d;
		public static final int settings_xposedModule_xpenInfo_startAutoscrollAfter = 0x7f0a020e;
		/**
		 * The spenTester_ names take seventeen ids, 0x7f0a020f through 0x7f0a021f.
		 */
		public static final int spenTester_currentLog = 0x7f0a020f;
		public static final int spenTester_cursorDisabledWhileTesting = 0x7f0a0210;
		public static final int spenTester_description = 0x7f0a0211;
		public static final int spenTester_drawingTypeNotCompatible = 0x7f0a0212;
		public static final int spenTester_eventDetected = 0x7f0a0213;
		public static final int spenTester_eventNotSupported = 0x7f0a0214;
		public static final int spenTester_eventsPhase = 0x7f0a0215;
		public static final int spenTester_eventsPhaseDescription = 0x7f0a0216;
		public static final int spenTester_greenTicsMeansPassedDescription = 0x7f0a0217;
		public static final int spenTester_initialPhase = 0x7f0a0218;
		public static final int spenTester_initialPhaseDescription = 0x7f0a0219;
		public static final int spenTester_lowPrecision = 0x7f0a021a;
		public static final int spenTester_resultsSPACE = 0x7f0a021b;
		public static final int spenTester_stylusAlreadyDetached = 0x7f0a021c;
		public static final int spenTester_title = 0x7f0a021d;
		public static final int spenTester_touchButtonToClearDraws = 0x7f0a021e;
		public static final int spenTester_veryLowPrecision = 0x7f0a021f;
		/**
		 * The srv_ pair takes 0x7f0a0220 and 0x7f0a0221.
		 */
		public static final int srv_cursor_name = 0x7f0a0220;
		public static final int srv_name = 0x7f0a0221;
		/**
		 * The temp_ pair takes 0x7f0a0222 and 0x7f0a0223.
		 */
		public static final int temp_featureNotFinishedYet = 0x7f0a0222;
		public static final int temp_isGestureButNotImplementedYet = 0x7f0a0223;
		/**
		 * translate_ is a separate prefix from translator_ and holds this one id, 0x7f0a0224. It
		 * sorts first because "translate" and "translator" part at 'e' versus 'o'.
		 */
		public static final int translate_errorParsingCurrentText = 0x7f0a0224;
		/**
		 * The translator_ names take seventeen ids, 0x7f0a0225 through 0x7f0a0235. windowPosition
		 * is followed by its Bottom, Center, Description and Top variants in letter order,
		 * 0x7f0a0231 to 0x7f0a0235.
		 */
		public static final int translator_dataTypeNotSupported = 0x7f0a0225;
		public static final int translator_description = 0x7f0a0226;
		public static final int translator_enableDisableTranslator = 0x7f0a0227;
		public static final int translator_enableInClipboard = 0x7f0a0228;
		public static final int translator_gettingSupportedLanguages = 0x7f0a0229;
		public static final int translator_mainHelp = 0x7f0a022a;
		public static final int translator_name = 0x7f0a022b;
		public static final int translator_poweredByGoogleTranslate = 0x7f0a022c;
		public static final int translator_processTranslation = 0x7f0a022d;
		public static final int translator_serviceDisabledBySettings = 0x7f0a022e;
		public static final int translator_title = 0x7f0a022f;
		public static final int translator_translatingTo = 0x7f0a0230;
		public static final int translator_windowPosition = 0x7f0a0231;
		public static final int translator_windowPositionBottom = 0x7f0a0232;
		public static final int translator_windowPositionCenter = 0x7f0a0233;
		public static final int translator_windowPositionDescription = 0x7f0a0234;
		public static final int translator_windowPositionTop = 0x7f0a0235;
		/**
		 * The update_ names take seven ids, 0x7f0a0236 through 0x7f0a023c.
		 */
		public static final int update_already_updated = 0x7f0a0236;
		public static final int update_app_download = 0x7f0a0237;
		public static final int update_button_check = 0x7f0a0238;
		public static final int update_download_completed = 0x7f0a0239;
		public static final int update_downloaded_corrupted = 0x7f0a023a;
		public static final int update_downloading = 0x7f0a023b;
		/**
		 * Holds the last value. Its lower half, 0x23c, is 572, so StringIds holds 573 ids in
		 * total. A name appended after this one, keeping the sequence, would take 0x7f0a023d.
		 */
		public static final int update_general_error = 0x7f0a023c;
	}

	/**
	 * Holds four int arrays of attribute ids and ten int index constants. Each index constant is
	 * named after its array plus a suffix and gives a position within that array. Each array lists
	 * its ids in ascending order. Across the four arrays, every value from 0x7f020000 to
	 * 0x7f020009 appears once.
	 */
	public static final class StyleableIds
	{

		/**
		 * final fixes only the array reference. The elements are assigned when the class
		 * initializes and are read at run time, unlike the inlined int fields. Index 0 selects
		 * 0x7f020007 and index 1 selects 0x7f020008.
		 */
		public static final int[] ButtonBarContainerTheme = { 0x7f020007, 0x7f020008 };
		/**
		 * An index constant is valid only against the array in its own name. Using
		 * ButtonBarContainerTheme_metaButtonBarStyle, which is 1, on the one-element
		 * PreferenceShortcutsGraphical array would throw ArrayIndexOutOfBoundsException. If an
		 * array is reordered, its index constants must be changed with it, or reads return a
		 * different id.
		 */
		public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
		public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
		/**
		 * The four ids are ascending but not consecutive: 0x7f020002 and the run from 0x7f020004
		 * to 0x7f020008 belong to the other arrays. An index here can't be derived from the low
		 * digits of an id.
		 */
		public static final int[] ImageViewWithSPen = { 0x7f020000, 0x7f020001, 0x7f020003, 0x7f020009 };
		public static final int ImageViewWithSPen_drawHorizontalLines = 0;
		public static final int ImageViewWithSPen_drawVerticalLines = 1;
		/**
		 * Index 2 selects the third element, 0x7f020003, not 0x7f020002.
		 */
		public static final int ImageViewWithSPen_enabled = 2;
		/**
		 * Index 3 selects the last element, 0x7f020009, the highest attribute id in any of the
		 * arrays.
		 */
		public static final int ImageViewWithSPen_useWhiteIcons = 3;
		/**
		 * Holds a single id, so 0 is the only valid index.
		 */
		public static final int[] PreferenceShortcutsGraphical = { 0x7f020002 };
		public static final int PreferenceShortcutsGraphical_dummy = 0;
		/**
		 * The three ids are consecutive, 0x7f020004 to 0x7f020006. Here the index equals the low
		 * digit minus four: iconHeight, index 1, selects 0x7f020005, and iconWidth, index 2,
		 * selects 0x7f020006.
		 */
		public static final int[] PreferenceText = { 0x7f020004, 0x7f020005, 0x7f020006 };
		public static final int PreferenceText_icon = 0;
		public static final int PreferenceText_iconHeight = 1;
		public static final int PreferenceText_iconWidth = 2;
	}
}
