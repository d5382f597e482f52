package com.zalvidor.mvpn;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int circle_light=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_launcher_service=0x7f020002;
        public static final int notification_icon=0x7f020003;
        public static final int notification_icon_service=0x7f020004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class id {
        public static final int accountName=0x7f090001;
        public static final int accountPassword=0x7f090002;
        public static final int bCancel=0x7f090032;
        public static final int bLogin=0x7f090033;
        public static final int bSubmit=0x7f090038;
        public static final int cbAuthMethod=0x7f090017;
        public static final int cert_chooser_install_message=0x7f090029;
        public static final int cert_item_alias=0x7f09002a;
        public static final int cert_item_selected=0x7f09002c;
        public static final int cert_item_subject=0x7f09002b;
        public static final int circle_light_id=0x7f09003b;
        public static final int etConfirmPassword=0x7f090037;
        public static final int etNewPassword=0x7f090035;
        public static final int etPassword=0x7f090031;
        public static final int etSettingsGateway=0x7f090012;
        public static final int etSettingsPolicyPrimaryIp=0x7f090026;
        public static final int etSettingsPolicySecondaryIp=0x7f090028;
        public static final int etUsername=0x7f09002f;
        public static final int loginActivityRootLayout=0x7f090000;
        public static final int lrChangeUsernamePassword=0x7f09002d;
        public static final int lrSettings=0x7f09000b;
        public static final int lrSettingsPolicyAddresses=0x7f090023;
        public static final int lrSettingsPolicyConfiguration=0x7f090020;
        public static final int lrSettingsPolicyConfigurationTool=0x7f09001d;
        public static final int mainActivityRootLayout=0x7f090004;
        public static final int policy_item=0x7f090039;
        public static final int policy_item_selected=0x7f09003a;
        public static final int rlAuthMethodLayout=0x7f090015;
        public static final int rlMainLayout=0x7f090005;
        public static final int rlStatusVpn=0x7f090007;
        public static final int submit=0x7f090003;
        public static final int swSettingsVpnOnOff=0x7f09000f;
        public static final int tvApplicationSettings=0x7f09000c;
        public static final int tvApplicationStatus=0x7f090006;
        public static final int tvCertDialog=0x7f09001b;
        public static final int tvChangeUsernamePassword=0x7f090019;
        public static final int tvConfirmPassword=0x7f090036;
        public static final int tvNewPassword=0x7f090034;
        public static final int tvPassword=0x7f090030;
        public static final int tvSettingsChangeUsernameSeparator=0x7f090018;
        public static final int tvSettingsConfToolSeparator=0x7f09001c;
        public static final int tvSettingsDeviceCertificate=0x7f090013;
        public static final int tvSettingsDeviceCertificateSeparator=0x7f09001a;
        public static final int tvSettingsGateway=0x7f090010;
        public static final int tvSettingsPolicyConfigurationPolicy=0x7f090021;
        public static final int tvSettingsPolicyConfigurationTool=0x7f09001e;
        public static final int tvSettingsPolicyCurrentPolicy=0x7f090022;
        public static final int tvSettingsPolicyPrimaryIp=0x7f090025;
        public static final int tvSettingsPolicySecondaryIp=0x7f090027;
        public static final int tvSettingsPolicySeparator=0x7f09001f;
        public static final int tvSettingsUserNameSeparator=0x7f090014;
        public static final int tvSettingsVpn=0x7f09000d;
        public static final int tvSettingsVpnOnOff=0x7f09000e;
        public static final int tvStatusVpnName=0x7f090008;
        public static final int tvStatusVpnXxx=0x7f090009;
        public static final int tvUseUsernamePassword=0x7f090016;
        public static final int tvUsername=0x7f09002e;
        public static final int vCircleLight=0x7f09000a;
        public static final int vDummy=0x7f090011;
        public static final int vDummy2=0x7f090024;
    }
    public static final class layout {
        public static final int activity_login=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int cert_chooser=0x7f030002;
        public static final int cert_chooser_footer=0x7f030003;
        public static final int cert_chooser_header=0x7f030004;
        public static final int cert_item=0x7f030005;
        public static final int dialog_change_login=0x7f030006;
        public static final int dialog_login=0x7f030007;
        public static final int dialog_new_password=0x7f030008;
        public static final int policy_list_item=0x7f030009;
        public static final int spinner_item=0x7f03000a;
    }
    public static final class raw {
        public static final int vpnconfig_postload=0x7f050000;
        public static final int vpnconfig_preload=0x7f050001;
    }
    public static final class string {
        public static final int account_email_address=0x7f070028;
        public static final int account_password=0x7f070029;
        public static final int account_sign_in=0x7f07002a;
        public static final int allow_button=0x7f07002e;
        public static final int application_icon_name=0x7f070004;
        public static final int application_name=0x7f070003;
        public static final int application_option_name=0x7f070002;
        public static final int application_settings=0x7f070013;
        public static final int application_status=0x7f070006;
        public static final int application_version=0x7f070005;
        public static final int default_option_name=0x7f070001;
        public static final int deny_button=0x7f07002f;
        public static final int dialog_login_change=0x7f070039;
        public static final int dialog_login_login=0x7f070036;
        public static final int dialog_login_password=0x7f070038;
        public static final int dialog_login_title=0x7f070035;
        public static final int dialog_login_username=0x7f070037;
        public static final int dialog_policy_selection_title=0x7f070034;
        public static final int dialog_update_password_confirm_password=0x7f070032;
        public static final int dialog_update_password_new_password=0x7f070031;
        public static final int dialog_update_password_submit=0x7f070033;
        public static final int dialog_update_password_title=0x7f070030;
        public static final int option_name=0x7f070000;
        public static final int requesting_application=0x7f07002d;
        public static final int settings_address_required=0x7f07001d;
        public static final int settings_certificate_required=0x7f07001e;
        public static final int settings_change_usernamepassword=0x7f070026;
        public static final int settings_cipher_suite=0x7f07001b;
        public static final int settings_device_certificate=0x7f07001c;
        public static final int settings_gateway=0x7f07001a;
        public static final int settings_manage_certificate=0x7f07001f;
        public static final int settings_policy_configuration_policy=0x7f070021;
        public static final int settings_policy_configuration_tool=0x7f070020;
        public static final int settings_policy_current_policy=0x7f070022;
        public static final int settings_policy_primary_ip=0x7f070023;
        public static final int settings_policy_secondary_ip=0x7f070024;
        public static final int settings_policy_selector=0x7f070027;
        public static final int settings_use_usernamepassword=0x7f070025;
        public static final int settings_vpn=0x7f070014;
        public static final int settings_vpn_lock_comment=0x7f070017;
        public static final int settings_vpn_off=0x7f070015;
        public static final int settings_vpn_off_comment=0x7f070016;
        public static final int settings_vpn_on=0x7f070018;
        public static final int settings_vpn_on_comment=0x7f070019;
        public static final int status_vpn_configuration_error=0x7f07000f;
        public static final int status_vpn_connected=0x7f070009;
        public static final int status_vpn_connected_touch_to_manage=0x7f070011;
        public static final int status_vpn_connecting=0x7f07000c;
        public static final int status_vpn_connection_failed=0x7f07000e;
        public static final int status_vpn_connection_time_out=0x7f07000d;
        public static final int status_vpn_disconnecting=0x7f070012;
        public static final int status_vpn_eap_new_password_required=0x7f070010;
        public static final int status_vpn_initializing=0x7f07000b;
        public static final int status_vpn_initiating=0x7f07000a;
        public static final int status_vpn_name=0x7f070007;
        public static final int status_vpn_not_connected=0x7f070008;
        public static final int title_no_certs=0x7f07002b;
        public static final int title_select_cert=0x7f07002c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int authenticator=0x7f040000;
        public static final int prefs=0x7f040001;
    }
}
