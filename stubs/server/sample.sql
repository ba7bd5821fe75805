-- Sample rows for the stand-in back end's customer database (built with src/main/sql/schema.sql).
INSERT INTO tblSystem VALUES ('Acme Group', 1, 1, 1, 2, 1, 2, 0, 1, 1, 0, 0, 0, 'Reference', 'Cost Centre', '', 'Fragile', 'Urgent', '', 1);
INSERT INTO tbluser VALUES (1, 'Alice Admin', ''), (2, 'Bob Carter', 'secret');
INSERT INTO tblPDAUserAccess VALUES (1, 1), (2, 1);
INSERT INTO tblLocation VALUES (1, NULL, 'Head Office', 'L', 'Head Office', 1, NULL),
    (2, 1, 'Floor 1', 'L', 'Head Office / Floor 1', 1, NULL),
    (3, 1, 'Post Room', 'M', 'Head Office / Post Room', 1, NULL),
    (4, 2, 'Acme Legal', 'T', 'Head Office / Floor 1 / Acme Legal', 1, NULL),
    (5, NULL, 'Bob Carter', 'U', 'Post Men / Bob Carter', 1, 2);
INSERT INTO tblRecipient VALUES (1, 'Ann', 'Lee', 'F1-01', 'Floor 1', 1, 'B100'),
    (2, 'Tom', 'Reed', 'AL-02', 'Acme Legal', 1, 'B200');
INSERT INTO tblBarcodeLocation VALUES ('PKG1001', 2, NULL, 1, 1, 'Parcel', 'Post Room'),
    ('PKG1002', 2, NULL, 1, 1, 'Letter', 'Post Room'),
    ('PKG2001', 4, NULL, 1, 2, 'Parcel', 'Post Room'),
    ('PKG5001', 5, 2, 1, 2, 'Letter', 'Bob Carter');
INSERT INTO tblCourier VALUES (1, 'DHL'), (2, 'UPS');
INSERT INTO tblServiceLevel VALUES (1, 'Standard'), (2, 'Next Day');
INSERT INTO tblPackageType VALUES (1, 'Letter'), (2, 'Parcel');
INSERT INTO tblsender VALUES (1, 'HMRC'), (2, 'Supplier Ltd');
INSERT INTO tblMrp VALUES (3, 'Post Room');
INSERT INTO tblFailReason VALUES (1, 'Recipient absent'), (2, 'Refused');
