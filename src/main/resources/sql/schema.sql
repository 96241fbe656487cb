-- The product's tables that the code reads and writes, for the SQL Server stand-in (H2 in
-- MODE=MSSQLServer, every database collapsed into schema dbo). Run by ConnectionUtil on the
-- first connection of every JVM, so it is idempotent: tables and views IF NOT EXISTS, rows
-- only where missing. Views of the product that the code only reads are plain tables here,
-- except where their rows come from another table the code writes.

-- ---------------------------------------------------------------- settings
CREATE TABLE IF NOT EXISTS project_properties (
    PROP_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
    PROP_VALUE VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS hq_email_config (
    HEC_PROP VARCHAR(50) NOT NULL PRIMARY KEY,
    HEC_VALUE VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS options (
    OPTNAME VARCHAR(100) NOT NULL PRIMARY KEY,
    OPTVALUE VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS med_seq_mast (
    msqm_tran_type VARCHAR(50) NOT NULL PRIMARY KEY,
    msqm_tran_slno BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS rsm_config (
    rc_value VARCHAR(100)
);

-- ---------------------------------------------------------------- shop and companies
CREATE TABLE IF NOT EXISTS med_shop_mast (
    MSM_CUSTOMERID VARCHAR(50),
    MSM_RAD_LIC_NO VARCHAR(50),
    MSM_BASE_PRDCODE VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS companymast (
    CMPCODE VARCHAR(10) NOT NULL PRIMARY KEY,
    CNAME VARCHAR(200),
    STREET VARCHAR(200),
    ADDRESS VARCHAR(500),
    PLACE VARCHAR(100),
    PIN VARCHAR(20),
    PHONE VARCHAR(50),
    CELL VARCHAR(50),
    PAGER VARCHAR(50),
    EMAIL VARCHAR(200),
    DLNO1 VARCHAR(100),
    DLNO2 VARCHAR(100),
    GIRNO VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS companytranyear (
    COMPID VARCHAR(10) NOT NULL,
    TRAN_YEAR VARCHAR(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS WR_COMPANYMAST (
    Cmp_FinYear VARCHAR(30) NOT NULL PRIMARY KEY,
    CmpName_Finyear VARCHAR(250),
    CNAME VARCHAR(200),
    RETAIL_OUTLET_ID VARCHAR(20),
    activation INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS acccompanygroup (
    companycode VARCHAR(10) NOT NULL PRIMARY KEY,
    DBName VARCHAR(128)
);

-- ---------------------------------------------------------------- users, menus, reports
CREATE TABLE IF NOT EXISTS RSM_EMPLOYEE_MASTER (
    REM_EMP_ID BIGINT NOT NULL PRIMARY KEY,
    REM_EMP_USERID VARCHAR(100) NOT NULL,
    REM_EMP_PASSWORD VARCHAR(100),
    REM_EMP_NAME VARCHAR(200),
    REM_ROLE_ID INT,
    REM_ACTIVE VARCHAR(1) DEFAULT 'A',
    RETAIL_OUTLET_ID VARCHAR(20),
    TRAN_YEAR VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS rsm_employee_dtl (
    ID BIGINT NOT NULL PRIMARY KEY,
    USERID BIGINT NOT NULL,
    SKEW_CODE VARCHAR(20),
    API_KEY VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS WR_REPORT_USERSETTINGS (
    user_id BIGINT NOT NULL,
    OPERATION_NAME VARCHAR(100) NOT NULL,
    ENABLE_STATE INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS customerType (
    Rep_Code VARCHAR(20) NOT NULL,
    Rep_JobTitle VARCHAR(50),
    Rep_Userid VARCHAR(100),
    Web_Access INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS MED_REPORT_BASE (
    MRB_ID INT NOT NULL PRIMARY KEY,
    MRB_NAME VARCHAR(200),
    RETAIL_OUTLET_ID VARCHAR(20),
    MRB_ISWEBRPT INT DEFAULT 1,
    mrb_isshortrpt INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS RSM_MENU_MASTER (
    RSM_MENU_ID INT NOT NULL PRIMARY KEY,
    RSM_MENU_INTERNALID VARCHAR(50),
    RSM_MENU_NAME VARCHAR(200),
    RSM_MENU_CAPTION VARCHAR(200),
    RSM_FORM_NAME VARCHAR(500),
    RSM_PARENT_ID INT DEFAULT 0,
    RSM_SCREEN_ENABLED INT DEFAULT 1,
    RSM_SEQUENCE INT,
    RSM_MENU_SEP INT DEFAULT 0,
    RSM_MENU_CODE_NAME VARCHAR(50),
    RSM_CATEGORY VARCHAR(5),
    RSM_MENU_TYPE VARCHAR(5)
);

CREATE TABLE IF NOT EXISTS RSM_MENU_ROLE (
    RMR_ROLE_ID INT NOT NULL,
    RMR_MENU_ID INT NOT NULL,
    RMR_COMP_ID INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS RSM_EXCEPTIONAL_MENUS (
    REM_EMP_ID BIGINT NOT NULL,
    REM_MENU_ID INT NOT NULL,
    REM_MENU_STATE INT DEFAULT 1,
    REM_PROFILE VARCHAR(5),
    REM_COMP_ID INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS WR_USER_MENUS (
    userid BIGINT NOT NULL,
    menu_id INT NOT NULL,
    menu_name VARCHAR(200),
    parent_id INT DEFAULT 0,
    reportid INT DEFAULT 0,
    ReportSequence INT,
    rem_comp_id INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS WR_ROLE_MENUS (
    userid BIGINT NOT NULL,
    menu_id INT NOT NULL,
    menu_name VARCHAR(200),
    parent_id INT DEFAULT 0,
    reportid INT DEFAULT 0,
    ReportSequence INT,
    rem_comp_id INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS wr_menu_master (
    WMM_MENU_ID INT NOT NULL PRIMARY KEY,
    WMM_MENU_NAME VARCHAR(200),
    WMM_MENU_URL VARCHAR(500),
    WMM_PARENT_ID INT DEFAULT 0,
    WMM_SCREEN_ENABLED INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS sr_report_base (
    report_id INT NOT NULL PRIMARY KEY,
    report_name VARCHAR(200),
    is_tab_visible INT DEFAULT 1,
    is_screen_visible INT DEFAULT 1,
    is_mobile_visible INT DEFAULT 1
);

CREATE TABLE IF NOT EXISTS MED_USER_RECENTRPTS (
    MUR_RECENT_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    MUR_USER_ID VARCHAR(50),
    MUR_REPORT_ID VARCHAR(50),
    MUR_REPORT_NAME VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS MED_USER_FAVRPTS (
    MUF_RECENT_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    MUF_USER_ID VARCHAR(50),
    MUR_REPORT_ID VARCHAR(50),
    MUR_REPORT_NAME VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS WEBREPORTER_LOGIN_INFO (
    ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    LOGIN_ID VARCHAR(100),
    LOGIN_TIME DATETIME,
    CLIENT_NAME VARCHAR(200),
    CLIENT_ID VARCHAR(100),
    SESSION_ID VARCHAR(200),
    LOGOUT_TIME DATETIME
);

CREATE TABLE IF NOT EXISTS med_aud_master (
    aud_id BIGINT IDENTITY(1,1) PRIMARY KEY,
    aud_login VARCHAR(100),
    aud_session_id VARCHAR(200),
    aud_date DATETIME,
    ts DATETIME,
    aud_tran_id VARCHAR(20),
    aud_remarks VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS llt_auth_master (
    product_code VARCHAR(20) NOT NULL,
    user_id VARCHAR(100) NOT NULL,
    llt_auth_token VARCHAR(500) NOT NULL,
    expiry_date DATE,
    status VARCHAR(1),
    created_dt DATETIME,
    updated_dt DATETIME
);

-- report notes (dashboard comment counts)
CREATE TABLE IF NOT EXISTS MED_REPORT_USERNOTE (
    MRU_USERNOTE_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    MRU_LOGIN_ID VARCHAR(100),
    MRU_USERNOTE_DATE DATETIME,
    MRU_REPORT_ID VARCHAR(50),
    MRU_USERNOTE VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS MED_REPORT_USERNOTE_DTL (
    MRU_USERNOTE_DTL_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    MRU_USERNOTE_HDR_ID BIGINT NOT NULL,
    MRU_ASSIGNED_TO VARCHAR(100),
    MRU_USERNOTE_DTL_DATE DATETIME,
    MRU_USERNOTE_TYPE VARCHAR(50),
    MRU_USERNOTE_GRADE VARCHAR(50),
    MRU_USERNOTE_PRIORITY VARCHAR(50),
    MRU_USERNOTE_STATUS VARCHAR(50),
    MRU_ASSIGNED_STATUS VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS MED_REPORT_UNOTE_TYPE (
    MRU_USERNOTE_TYPE VARCHAR(50) NOT NULL PRIMARY KEY,
    MRU_EDITABLE INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS MED_REPORT_UNOTE_GRADE (
    MRU_USERNOTE_GRADE VARCHAR(50) NOT NULL PRIMARY KEY,
    MRU_EDITABLE INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS MED_REPORT_UNOTE_STATUS (
    MRU_USERNOTE_STATUS VARCHAR(50) NOT NULL PRIMARY KEY,
    MRU_EDITABLE INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS SEND_REPORT_AUDIT_DTL (
    ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    EMAIL_FROM VARCHAR(200),
    EMAIL_TO VARCHAR(4000),
    EMAIL_SENT_BY VARCHAR(100),
    EMAIL_REPORT_NAME VARCHAR(500),
    EMAIL_REPORT_SIZE VARCHAR(50),
    EMAIL_SMTP_ADDRESS VARCHAR(200),
    EMAIL_SUBJECT VARCHAR(500),
    EMAIL_MESSAGE VARCHAR(MAX),
    EMAIL_SENT_DATE DATETIME,
    EMAIL_STATUS VARCHAR(100),
    EMAIL_SNAP_SHOT VARCHAR(MAX)
);

CREATE TABLE IF NOT EXISTS POST_TO_CRM (
    PTC_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    PTC_PURPOSE VARCHAR(100),
    PTC_META_DATA VARCHAR(MAX),
    PTC_ATTACHMENT VARBINARY(MAX),
    PTC_REMARKS VARCHAR(500),
    PTC_STATUS VARCHAR(1),
    PTC_DATETIME DATETIME,
    PTC_SYSTEM_NAME VARCHAR(200),
    PTC_PATCH_VERSION VARCHAR(50),
    PTC_PATCH_STATUS VARCHAR(50)
);

-- ---------------------------------------------------------------- add-on licences
CREATE TABLE IF NOT EXISTS med_addon_lic_mast (
    addon_prod_code INT NOT NULL PRIMARY KEY,
    ADDON_PRODUCT_NAME VARCHAR(200),
    addon_order_no VARCHAR(50),
    addon_no_of_users INT,
    addon_status VARCHAR(5),
    addon_exp_date VARCHAR(500),
    ADDON_LIC_TYPE VARCHAR(20),
    ADDON_AUTH_TYPE VARCHAR(20),
    ADDON_AUTH_METHOD VARCHAR(20),
    ADDON_BASE_ORDER_NO VARCHAR(50),
    ADDON_LIC_DATA VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS MED_ADDON_SUPPORT_DTL (
    MASD_PROD_CODE INT NOT NULL PRIMARY KEY,
    MASD_PRODUCT_VERSION VARCHAR(50),
    MASD_NOTSUP_VERTICAL VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS MED_TYPE_MASTER (
    MTM_TYPE_CODE INT NOT NULL PRIMARY KEY,
    MTM_TYPE_NAME VARCHAR(100),
    MTM_TYPE_ACTIVE VARCHAR(1) DEFAULT 'Y'
);

-- ---------------------------------------------------------------- customers, products, orders
CREATE TABLE IF NOT EXISTS acmas (
    code VARCHAR(20) NOT NULL PRIMARY KEY,
    NAME VARCHAR(200),
    is_otp VARCHAR(1) DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS CUSTOMERLIST (
    CUST_CODE VARCHAR(20) NOT NULL PRIMARY KEY,
    CUST_NAME VARCHAR(200),
    CUST_ADDR1 VARCHAR(200),
    CUST_ADDR2 VARCHAR(200),
    CUST_PLACE VARCHAR(100),
    CUST_PHONE VARCHAR(50),
    CUST_CRLIMIT DECIMAL(18,2),
    CUST_CRDAYS INT,
    CUST_AGE INT,
    LOGIN_ID VARCHAR(100),
    SHOW_OFF INT,
    SHOW_QTY INT,
    SHOW_FQTY INT,
    REP VARCHAR(200),
    REPNAME VARCHAR(200),
    REP_CODE VARCHAR(20),
    SYNC_TS BIGINT DEFAULT NEXT VALUE FOR dbo.rowversion_seq ON UPDATE NEXT VALUE FOR dbo.rowversion_seq,
    email VARCHAR(200),
    ALLOW_BILLING INT,
    COMPANY_CODE VARCHAR(10),
    CUSTOMER_ALIAS VARCHAR(200),
    STATUS VARCHAR(20),
    MULTI_COMPANY_CODE VARCHAR(100),
    NO_ORDER_REMARKS VARCHAR(500),
    ONLINE_AUTO_BILL INT,
    OUTSTANDING DECIMAL(18,2),
    GST_NO VARCHAR(50),
    AADHAR_NO VARCHAR(50),
    PAN_NO VARCHAR(50),
    IS_EXEMPTED INT,
    STATE_CODE VARCHAR(10),
    IS_Credit_Allowed INT,
    ISVOUCHERLOCK INT,
    CUSTPAYMENTMODE VARCHAR(20),
    CUSTCHQPYMTDAYS INT,
    BEATCODE VARCHAR(20),
    MARKETCODE VARCHAR(20),
    AREA VARCHAR(100),
    Place_latitude VARCHAR(30),
    Place_longtitude VARCHAR(30),
    no_of_sales_purc_bills INT,
    cust_receipt_mode VARCHAR(20),
    tin_no VARCHAR(50),
    price_level_id INT,
    Pincode VARCHAR(20),
    dealer_disc_applies INT,
    due_bills_limit INT
);

CREATE TABLE IF NOT EXISTS MOB_BILLWISEOUT (
    LEDGERCODE VARCHAR(20) NOT NULL,
    TRANSTYPE VARCHAR(5),
    OUTSTANDING DECIMAL(18,2)
);

CREATE TABLE IF NOT EXISTS MFRMAST (
    Code VARCHAR(20) NOT NULL PRIMARY KEY,
    Name VARCHAR(200),
    Phone VARCHAR(50),
    CELL VARCHAR(50),
    Email VARCHAR(200),
    allow INT DEFAULT 1
);

-- product master; HSN_CODE and GST_RATE are written by the catalogue mapping (mapping_update_item)
CREATE TABLE IF NOT EXISTS promas (
    pcode VARCHAR(20) NOT NULL,
    name VARCHAR(200),
    pack VARCHAR(50),
    scode VARCHAR(20),
    allow INT DEFAULT 1,
    retail_outlet_id VARCHAR(20) DEFAULT '1' NOT NULL,
    HSN_CODE VARCHAR(20),
    GST_RATE DECIMAL(6,2),
    PRIMARY KEY (pcode, retail_outlet_id)
);

CREATE TABLE IF NOT EXISTS PRODUCT (
    PCODE VARCHAR(20) NOT NULL,
    BATCH_NO VARCHAR(50),
    MRP DECIMAL(18,2),
    retail_outlet_id VARCHAR(20) DEFAULT '1'
);

-- sales orders saved by the procedure Sb_Order_Save (columns named as the order xml elements)
CREATE TABLE IF NOT EXISTS SB_ORDER_HDR (
    ORDER_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    LOGIN_NAME VARCHAR(100),
    SAVE_MODE VARCHAR(20),
    SAVED_AT DATETIME DEFAULT CURRENT_TIMESTAMP,
    onlineReferenceNo VARCHAR(50),
    onlineChildReferenceNo VARCHAR(50),
    createdAt VARCHAR(30),
    status INT,
    orderType VARCHAR(20),
    outletId VARCHAR(20),
    locationId VARCHAR(20),
    customerId VARCHAR(20),
    customerName VARCHAR(200),
    customerAddressLine1 VARCHAR(200),
    customerAddressLine2 VARCHAR(200),
    customerArea VARCHAR(100),
    customerCity VARCHAR(100),
    customerState VARCHAR(100),
    customerCountry VARCHAR(100),
    customerPincode VARCHAR(20),
    customerMobile VARCHAR(50),
    customerPhone VARCHAR(50),
    customerEmail VARCHAR(200),
    shippingId VARCHAR(50),
    shippingName VARCHAR(200),
    shippingAddress1 VARCHAR(200),
    shippingAddress2 VARCHAR(200),
    shippingPlace VARCHAR(100),
    shippingState VARCHAR(100),
    shippingCountry VARCHAR(100),
    shippingPincode VARCHAR(20),
    shippingMobile VARCHAR(50),
    shippingEmail VARCHAR(200),
    shippingCharge DECIMAL(18,2),
    shippingMethod VARCHAR(50),
    shipmentItems VARCHAR(50),
    shipmentWeight VARCHAR(50),
    paymentMode VARCHAR(20),
    totalQuantity DECIMAL(18,3),
    totalFreeQty DECIMAL(18,3),
    totalAmount DECIMAL(18,2),
    totalTaxAmount DECIMAL(18,2),
    totalDiscountAmount DECIMAL(18,2),
    orderRemarks VARCHAR(1000),
    itemRemarks VARCHAR(1000),
    orderPK VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS SB_ORDER_DTL (
    ORDER_ID BIGINT NOT NULL,
    rowNo INT,
    itemId VARCHAR(20),
    itemReferenceCode VARCHAR(20),
    quantity DECIMAL(18,3),
    suppliedQty DECIMAL(18,3),
    freeQty DECIMAL(18,3),
    salePrice DECIMAL(18,2),
    itemMarketPrice DECIMAL(18,2),
    itemAmount DECIMAL(18,2),
    taxPercentage DECIMAL(6,2),
    discountPercentage DECIMAL(6,2),
    iBarU VARCHAR(20),
    orderPK VARCHAR(50)
);

-- sales orders of the Smart API (RPOS6/DE save queries of smartapi-resources.json): the order
-- sequence numbers, header, detail and (DE) pending order rows
CREATE TABLE IF NOT EXISTS WEB_ORDER_SEQUENCE (
    SEQ_TYPE VARCHAR(20) NOT NULL PRIMARY KEY,
    SEQ_NO BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS PROFOMAHEADER (
    SEQ_NO BIGINT NOT NULL,
    SQ_NO BIGINT,
    PO_NUM VARCHAR(50),
    CUSTOMER_CODE VARCHAR(20),
    CUSTOMER_NAME VARCHAR(200),
    ADDRESS1 VARCHAR(200),
    AREA VARCHAR(100),
    ORDER_VALUE DECIMAL(18,2),
    REMARKS VARCHAR(1000),
    LOGIN_NAME VARCHAR(100),
    ORDER_DATE DATETIME
);

CREATE TABLE IF NOT EXISTS PROFOMA (
    SEQ_NO BIGINT NOT NULL,
    SQ_NO BIGINT,
    SNO INT,
    CUSTOMER_CODE VARCHAR(20),
    PRODUCT_CODE VARCHAR(20),
    PACK VARCHAR(50),
    QTY DECIMAL(18,3),
    FREE_QTY DECIMAL(18,3),
    SELLING_PRICE DECIMAL(18,2),
    GOODS_VALUE DECIMAL(18,2)
);

CREATE TABLE IF NOT EXISTS MOB_PENDING_ORDER (
    SEQ_NO BIGINT NOT NULL,
    CUSTOMER_CODE VARCHAR(20),
    PRODUCT_CODE VARCHAR(20),
    QTY DECIMAL(18,3),
    FREE_QTY DECIMAL(18,3)
);

-- web order files
CREATE TABLE IF NOT EXISTS weborder_file_types (
    WO_FILETYPE_ID INT NOT NULL PRIMARY KEY,
    WO_FILETYPE_NAME VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS weborder_file_import (
    WO_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    WO_CUSTOMER_ID VARCHAR(20),
    WO_REP_ID VARCHAR(20),
    WO_FILETYPE INT,
    WO_FILE_NAME VARCHAR(500),
    WO_FILE_PATH VARCHAR(1000),
    WO_COMPANY_CODE VARCHAR(10),
    WO_IPADDRESS VARCHAR(50),
    WO_UPLOAD_DATE DATETIME,
    WO_DOWNLOAD_DATE DATETIME
);

-- ---------------------------------------------------------------- MI POS (tenant sales export)
CREATE TABLE IF NOT EXISTS med_tenant_master (
    mtm_tenant_code INT NOT NULL PRIMARY KEY,
    mtm_tenant_id VARCHAR(20),
    mtm_seq_no INT DEFAULT 0,
    mtm_ftp_ip VARCHAR(100),
    mtm_ftp_user VARCHAR(100),
    mtm_ftp_pwd VARCHAR(100)
);

CREATE VIEW IF NOT EXISTS view_MI_tenantList AS
    SELECT mtm_tenant_id AS tenant_id, mtm_tenant_code AS cm_no, mtm_seq_no AS Seq_no,
           mtm_ftp_ip AS CM_FTP_IP, mtm_ftp_user AS CM_FTP_USER, mtm_ftp_pwd AS CM_FTP_PWD
    FROM med_tenant_master;

CREATE TABLE IF NOT EXISTS view_MI_counterList (
    cn_ctr_code VARCHAR(20) NOT NULL PRIMARY KEY,
    tenantCode INT NOT NULL
);

CREATE TABLE IF NOT EXISTS view_mi (
    counter_code VARCHAR(20) NOT NULL,
    Bill_No VARCHAR(30) NOT NULL,
    bill_date DATETIME,
    bill_time DATETIME,
    log_id VARCHAR(50),
    bill_amount DECIMAL(18,2),
    Bill_discamt DECIMAL(18,2),
    cess DECIMAL(18,2),
    Charge DECIMAL(18,2),
    vat_amt DECIMAL(18,2),
    other_charge DECIMAL(18,2),
    disc_perc DECIMAL(18,2),
    sale_amount DECIMAL(18,2),
    Tag VARCHAR(10),
    Ref_Receipt VARCHAR(50),
    Change_amt DECIMAL(18,2),
    cashamt DECIMAL(18,2),
    chequeamt DECIMAL(18,2),
    couponamt DECIMAL(18,2),
    cardamt DECIMAL(18,2),
    rndtype VARCHAR(10),
    rnd DECIMAL(18,2),
    creditamt DECIMAL(18,2),
    rep_code VARCHAR(20),
    Inc_Tax VARCHAR(1),
    Description VARCHAR(100),
    item_code VARCHAR(20),
    item_qty DECIMAL(18,3),
    max_rate DECIMAL(18,2),
    item_rate DECIMAL(18,2),
    rate_diff DECIMAL(18,2),
    tax_code VARCHAR(20),
    Item_discamt DECIMAL(18,2),
    dept_name VARCHAR(100),
    item_Amount DECIMAL(18,2),
    Item_taxamt DECIMAL(18,2),
    Item_disc_perc DECIMAL(18,2),
    disc_sign VARCHAR(5),
    catg_name VARCHAR(100)
);

-- ---------------------------------------------------------------- catalogue mapping
CREATE TABLE IF NOT EXISTS CATALOG_VERSION_MAST (
    CVM_VERSION_NO INT NOT NULL PRIMARY KEY,
    CVM_CREATED_DT DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS catalog_item_mast (
    CIM_ITEM_CODE VARCHAR(50) NOT NULL PRIMARY KEY,
    CIM_ITEM_NAME VARCHAR(200),
    CIM_HSN_CODE VARCHAR(20),
    CIM_GST_TAX_RATE DECIMAL(6,2),
    CIM_VERSION_NO INT
);

CREATE TABLE IF NOT EXISTS catalog_local_item_map (
    LOCAL_ITEM_CODE VARCHAR(20) NOT NULL PRIMARY KEY,
    CAT_ITEM_CODE VARCHAR(50) NOT NULL,
    SYNCED_WITH_LOCAL INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS CATALOG_VER_HISTORY (
    CVH_ID BIGINT IDENTITY(1,1) PRIMARY KEY,
    CVH_FROM_VER VARCHAR(20),
    CVH_TO_VER VARCHAR(20),
    CVH_UPDATED_DT DATETIME
);

-- ---------------------------------------------------------------- patch state, database size
CREATE TABLE IF NOT EXISTS MED_REQUEST_PROCESS (
    MRP_REQUEST_ID INT NOT NULL,
    MRP_REQUEST_NAME VARCHAR(200),
    MRP_STATUS VARCHAR(20),
    MRP_CREATED_DT DATETIME DEFAULT CURRENT_TIMESTAMP
);

-- the connect-plus service pack in progress: its request (id 100) in MED_REQUEST_PROCESS
CREATE VIEW IF NOT EXISTS VU_CONNECTPLUS_SPACK_STATE AS
    SELECT MRP_REQUEST_ID, MRP_REQUEST_NAME, MRP_STATUS, MRP_CREATED_DT
    FROM MED_REQUEST_PROCESS WHERE MRP_REQUEST_ID = 100;

CREATE VIEW IF NOT EXISTS view_database_size AS
    SELECT CAST(DATABASE() AS VARCHAR(128)) AS database_name,
           CAST(COALESCE(SUM(DISK_SPACE_USED('"' || TABLE_SCHEMA || '"."' || TABLE_NAME || '"')), 0) AS BIGINT) AS database_size_bytes,
           'ROWS' AS database_type_desc
    FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA';

-- ---------------------------------------------------------------- NetTrade
CREATE TABLE IF NOT EXISTS shop_mast (
    nt_ver VARCHAR(20),
    ext_verid VARCHAR(20),
    sw_ver VARCHAR(20),
    edition VARCHAR(5)
);

CREATE TABLE IF NOT EXISTS transconfig (
    transfer_type VARCHAR(5) NOT NULL,
    url VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS nt_config (
    nc_tran_type VARCHAR(50) NOT NULL,
    nc_tran_slno INT,
    nc_tran_entry VARCHAR(200),
    NC_COMPANYCODE VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS ftp_settings (
    CODE VARCHAR(20) NOT NULL,
    NAME VARCHAR(200),
    COMPANY_CODE VARCHAR(10),
    MYCUSTCODE INT,
    PTYPE VARCHAR(5),
    REG_STATUS VARCHAR(1),
    nt_lic VARCHAR(50),
    url VARCHAR(200),
    trans_type VARCHAR(1),
    FS_SCM_MFR_CODE VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS comm_branch_master (
    cbm_contact_id VARCHAR(20) NOT NULL,
    cbm_company_code VARCHAR(10) NOT NULL,
    cbm_branch_type VARCHAR(5),
    cbm_status VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS comm_party_detail (
    cpd_contact_id VARCHAR(20) NOT NULL,
    cpd_company_code VARCHAR(10) NOT NULL,
    cpd_ip_addr VARCHAR(100),
    cpd_port INT,
    ctm_type_id INT,
    cpd_is_static INT,
    cpgm_process_group_id INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS comm_recv_trans (
    crt_recv_id BIGINT IDENTITY(1,1) PRIMARY KEY,
    crt_filename VARCHAR(1000),
    crt_f_name VARCHAR(500),
    crt_contact_id VARCHAR(20),
    crt_company_code INT,
    crt_status VARCHAR(1) DEFAULT 'P',
    crt_remark VARCHAR(4000),
    crt_tran_comp_time DATETIME,
    cpgm_process_group_id INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS comm_outbound_trans (
    cot_id BIGINT IDENTITY(1,1) PRIMARY KEY,
    cot_contact_id VARCHAR(20),
    cot_company_code VARCHAR(10),
    ctm_trans_id INT,
    cot_status VARCHAR(1) DEFAULT 'P',
    cot_trans_type VARCHAR(50),
    cot_file_name VARCHAR(1000),
    cot_trans_ref_no VARCHAR(50),
    cpgm_process_group_id INT DEFAULT 0,
    cot_remark VARCHAR(500),
    cot_sent_time DATETIME
);

-- the outbound transactions (/req/sendTrans/<id>): the query whose rows make the file
CREATE TABLE IF NOT EXISTS comm_trans_master (
    ctm_trans_id INT NOT NULL PRIMARY KEY,
    ctm_trans_name VARCHAR(100),
    ctm_table_name VARCHAR(100),
    ctm_select_sql VARCHAR(4000)
);

-- the parameters of an outbound's parameter master (PARAM_MASTER_ID), each from its query
CREATE TABLE IF NOT EXISTS xfw_param_detail (
    xpd_param_master_id VARCHAR(20) NOT NULL,
    xpd_param_name VARCHAR(100) NOT NULL,
    xpd_param_sql VARCHAR(4000),
    xpd_seq INT
);

CREATE TABLE IF NOT EXISTS nt_recv_trans (
    id BIGINT IDENTITY(1,1) PRIMARY KEY,
    "TRANSACTION" VARCHAR(50),
    rdate DATETIME,
    filename VARCHAR(1000),
    status VARCHAR(1),
    partycode VARCHAR(20),
    company_code VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS med_notify_trans (
    mnt_no BIGINT IDENTITY(1,1) PRIMARY KEY,
    mnt_name VARCHAR(1000),
    mnt_value VARCHAR(4000),
    mnt_status VARCHAR(1) DEFAULT 'P'
);

CREATE TABLE IF NOT EXISTS dsname_info (
    CONN_NAME VARCHAR(100) NOT NULL,
    CONN_REMARK VARCHAR(200),
    CONN_TYPE VARCHAR(20),
    IS_PATCH VARCHAR(1),
    STATUS VARCHAR(1),
    PORTNO VARCHAR(10),
    IPADDRESS VARCHAR(100),
    PASSWORD VARCHAR(200),
    DATABASE_DRIVER VARCHAR(200),
    USER_NAME VARCHAR(100),
    DUMPNAME VARCHAR(200),
    DATABASE_NAME VARCHAR(128),
    RESOURCE_MAXACTIVE INT,
    RESOURCE_MAXIDLE INT,
    ALLOW_POOLING VARCHAR(5),
    INSTANCENAME VARCHAR(100)
);

-- HQ data sync (backup)
CREATE TABLE IF NOT EXISTS pos_table_version (
    version_id VARCHAR(20),
    file_version VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS pos_table_hdr (
    TABLE_ID INT NOT NULL PRIMARY KEY,
    TABLE_NAME VARCHAR(128),
    SCHEMA_NAME VARCHAR(128),
    SELECT_SQL VARCHAR(MAX),
    UNSYNC_SELECT_SQL VARCHAR(MAX),
    IS_FULL_SYNC INT DEFAULT 1,
    is_acc_arch INT DEFAULT 0,
    is_arch INT DEFAULT 0,
    tran_year INT DEFAULT 0,
    auto_id VARCHAR(128),
    GEN_ORDER INT
);

CREATE TABLE IF NOT EXISTS unsynced_records (
    tblname VARCHAR(128) NOT NULL,
    tbltsid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS hq_patch_timestamp (
    DB_NAME VARCHAR(128) NOT NULL,
    AFTER_PATCH_TS VARCHAR(30)
);

CREATE TABLE IF NOT EXISTS VIEW_SCM_PROPERTY (
    PROP_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
    PROP_VALUE VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS HQUPDT_SCHEDULE (
    party_code VARCHAR(20) NOT NULL,
    company_code VARCHAR(10) NOT NULL,
    INCREMENT INT,
    OPTN VARCHAR(5),
    TOTIME VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS HQUPDT_FIXED_INTERVAL (
    HFI_ID INT NOT NULL,
    party_code VARCHAR(20) NOT NULL,
    company_code VARCHAR(10) NOT NULL,
    HFI_ENABLED INT DEFAULT 0
);

-- UPLOAD_STARTTIME/UPLOAD_ENDTIME are texts: the code writes both 'now()' and now() into them
CREATE TABLE IF NOT EXISTS erp_ob_bkp_info (
    SNO BIGINT IDENTITY(1,1) PRIMARY KEY,
    OUTLET_ID VARCHAR(20),
    BKP_TYPE VARCHAR(20),
    UPLOAD_STARTTIME VARCHAR(30),
    UPLOAD_ENDTIME VARCHAR(30),
    DB_FROM_TIMESTAMP VARCHAR(30),
    DB_TO_TIMESTAMP VARCHAR(30),
    AUD_DB_FROM_TIMESTAMP VARCHAR(30),
    AUD_DB_TO_TIMESTAMP VARCHAR(30),
    TRAC_DB_FROM_TIMESTAMP VARCHAR(30),
    TRAC_DB_TO_TIMESTAMP VARCHAR(30),
    TRAN_YEAR VARCHAR(10),
    REMARKS VARCHAR(500),
    IB_REMARKS VARCHAR(4000),
    BKP_STATUS VARCHAR(5),
    TOTAL_TIME_TAKEN VARCHAR(50),
    AHD_FILE_NAME VARCHAR(500),
    AHD_FILE_PATH VARCHAR(1000),
    SIZE_IN_BYTES VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS backup_info (
    PROP_NAME VARCHAR(100) NOT NULL,
    PROP_VALUE VARCHAR(1000)
);

-- HQ item stock sync; TS is the row's rowversion
CREATE TABLE IF NOT EXISTS VIEW_ITEM_STOCK_SYNC (
    COMPANY_ID VARCHAR(10) NOT NULL,
    LOCATION_ID VARCHAR(10) NOT NULL,
    DIVISION_ID VARCHAR(10) NOT NULL,
    ITEM_CODE VARCHAR(20) NOT NULL,
    BATCH_NO VARCHAR(50),
    BAL_STOCK DECIMAL(18,3),
    TRAN_YEAR VARCHAR(10),
    TS BIGINT DEFAULT NEXT VALUE FOR dbo.rowversion_seq ON UPDATE NEXT VALUE FOR dbo.rowversion_seq
);

CREATE TABLE IF NOT EXISTS HQ_ITEM_STOCK_SCHEDULE (
    TID BIGINT IDENTITY(1,1) PRIMARY KEY,
    SERVICE_TYPE VARCHAR(100),
    INTERVAL_TYPE_CODE VARCHAR(5),
    INTERVAL_VALUE VARCHAR(20)
);

-- ---------------------------------------------------------------- rows the code reads or updates but never inserts
INSERT INTO project_properties (PROP_NAME, PROP_VALUE) SELECT n, v FROM (VALUES
    ('SAM_URL', 'http://127.0.0.1:8090'),
    ('CATALOG_API_URL', 'http://127.0.0.1:8090/catalogapi'),
    ('ECOMMERCE_SAM_URL', 'http://127.0.0.1:8090/license_module/addonActivation.php?req=plugin'),
    ('TRUEALERT_BASE_URL', 'http://127.0.0.1:8090/'),
    ('TRUEALERTS_URL', 'http://127.0.0.1:8090/Alert'),
    ('PEER_GROUP_SITE', '127.0.0.1:8090'),
    ('PEER_GROUP_PORT', '8090'),
    ('PEER_REG_CONTEXT', '/PeerGroupDNS/RegisterIP'),
    ('WR_PEER_GROUP_PORT', '8080'),
    ('PROXY_HOST', ''),
    ('PROXY_PORT', ''),
    ('ACCESS_ALLOW_ORIGINS', ''),
    ('CORS_FILTER_SERVER_PROTOCOL', 'http'),
    ('SMTP_HOST_NAME', ''),
    ('SMTP_AUTH_USER', ''),
    ('SMTP_AUTH_PWD', ''),
    ('MAIL_PORT_NO', '25'),
    ('FROM_EMAILID', ''),
    ('WR_FROM_EMAILID', ''),
    ('ATTACHMENT_FILE_SIZE_IN_MB', '10'),
    ('DEMO_DATA_FROM', ''),
    ('DEMO_DATA_TO', ''),
    ('DEMO_DATA_INFO', ''),
    ('NO_OF_MENU_PERLINE', '10'),
    ('ACCOUNT_TYPE_VALUE', '0'),
    ('NO_ROWS', '25'),
    ('FROM_DATE', ''),
    ('FROM_DATE_VALUE', ''),
    ('DEFAULT_COMPANY_CODE', ''),
    ('DEFAULT_COMPANY_TRAN_CODE', ''),
    ('LOGOUT_REDIRECTION_PAGE', '/'),
    ('SAM_POST_CRON', '0 0 1 * * ?'),
    ('ECOMMERCE_SERVICE_VERSION', ''),
    ('LLT_VALIDITY_DAYS', '30'),
    ('RESTRICT_WR_SR_URL', '1'),
    ('MFRLIST_SHOW_PHONE', '1'),
    ('MFRLIST_SHOW_EMAIL', '1'),
    ('ITEM_STK_LAST_SYNC_TS', '0')
) t(n, v) WHERE n NOT IN (SELECT PROP_NAME FROM project_properties);

-- the sales order sequences the Smart API save queries count up
INSERT INTO WEB_ORDER_SEQUENCE (SEQ_TYPE, SEQ_NO) SELECT n, 0 FROM (VALUES ('ORDER'), ('SQNO')) t(n)
    WHERE n NOT IN (SELECT SEQ_TYPE FROM WEB_ORDER_SEQUENCE);

-- the scheduled e-mail settings: the screens and the API only update these rows
INSERT INTO hq_email_config (HEC_PROP, HEC_VALUE) SELECT n, v FROM (VALUES
    ('EMAIL_FROM', ''),
    ('EMAIL_CC', ''),
    ('EMAIL_BCC', ''),
    ('EMAIL_SUBJECT', ''),
    ('EMAIL_STATUS', 'INACTIVE'),
    ('EMAIL_CONTENT', ''),
    ('EMAIL_SCHEDULE', '0 0 9 * * ?')
) t(n, v) WHERE n NOT IN (SELECT HEC_PROP FROM hq_email_config);

-- the installation's shop row (customer id, order number and the base product code Blowfish
-- encrypted in hex, as the installer writes them; here the plain placeholder shop 0 on RPOS7)
INSERT INTO med_shop_mast (MSM_CUSTOMERID, MSM_RAD_LIC_NO, MSM_BASE_PRDCODE)
    SELECT '0', '0', '0F2209308312D29C' WHERE NOT EXISTS (SELECT 1 FROM med_shop_mast);

-- the web order file types offered on the upload screen (3 is shown as SALES INVOICE)
INSERT INTO weborder_file_types (WO_FILETYPE_ID, WO_FILETYPE_NAME) SELECT n, v FROM (VALUES
    (1, 'SALES ORDER'),
    (2, 'PURCHASE ORDER'),
    (3, 'SALES INVOICE')
) t(n, v) WHERE n NOT IN (SELECT WO_FILETYPE_ID FROM weborder_file_types);
