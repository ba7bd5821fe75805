-- The customer database that SyncActivity downloads as <CustomerID>.sqlite and DeviceEngine's
-- DownloadFile keeps as database.sqlite: the tables and columns that the app's SQL reads.
CREATE TABLE tblSystem (GroupName TEXT, EnableOutgoing INTEGER, RelevanceIsDeliverer INTEGER, EnablePDATransfers INTEGER,
    Sig_Transfer INTEGER, Sig_TenantLocation INTEGER, Sig_Location INTEGER, Sig_Individual INTEGER, SyncDeliveries INTEGER,
    CourierRequired INTEGER, ServiceLevelRequired INTEGER, PackageTypeRequired INTEGER, SenderRequired INTEGER,
    UDF1 TEXT, UDF2 TEXT, UDF3 TEXT, UDFChk1 TEXT, UDFChk2 TEXT, UDFChk3 TEXT, UDFChkExclusive INTEGER);
CREATE TABLE tbluser (UserID INTEGER PRIMARY KEY, UserName TEXT, Password TEXT);
CREATE TABLE tblPDAUserAccess (UserID INTEGER, OfficeID INTEGER);
CREATE TABLE tblLocation (LocationID INTEGER PRIMARY KEY, ParentID INTEGER, LocationName TEXT, LocationType TEXT,
    FullPath TEXT, OfficeID INTEGER, UserID INTEGER);
CREATE TABLE tblBarcodeLocation (BarCode TEXT, LocationID INTEGER, UserID INTEGER, OfficeID INTEGER, RecipientID INTEGER,
    PackageType TEXT, CurrentLocation TEXT);
CREATE TABLE tblRecipient (RecipientID INTEGER PRIMARY KEY, FirstName TEXT, LastName TEXT, LocationCode TEXT, Location TEXT,
    OfficeID INTEGER, BadgeNo TEXT);
CREATE TABLE tblCourier (CourierID INTEGER PRIMARY KEY, CourierName TEXT);
CREATE TABLE tblServiceLevel (ServiceLevelID INTEGER PRIMARY KEY, ServiceLevelName TEXT);
CREATE TABLE tblPackageType (PackageTypeID INTEGER PRIMARY KEY, PackageType TEXT);
CREATE TABLE tblsender (SenderID INTEGER PRIMARY KEY, SenderName TEXT);
CREATE TABLE tblMrp (LocationID INTEGER PRIMARY KEY, LocationName TEXT);
CREATE TABLE tblFailReason (failreasonid INTEGER PRIMARY KEY, failreason TEXT);
