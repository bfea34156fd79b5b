-- SQL Server stand-in (stubs/sqlserver): the POS tables and columns that the app's queries read.
-- Flags hold 1 or 0.
CREATE TABLE Cards (ID int PRIMARY KEY, Name nvarchar(100), NameOnCheck nvarchar(100), ShortName nvarchar(20),
  IsCustomer int DEFAULT 0, IsCreditCustomer int DEFAULT 0, IsVendor int DEFAULT 0, IsActive int DEFAULT 1, Credit float);
CREATE TABLE Checks (ID int PRIMARY KEY, DueDate datetime, Amount float, Benefeciary int);
CREATE TABLE PosTickets (ID int PRIMARY KEY, zTime datetime, CustomerType int, SalesReturn int, Total float,
  Discount float DEFAULT 0, CustomerID int, subCustomer int, DiscountOnItems float, PaidByCustomer float,
  xMemo nvarchar(200), xPaid float, PinNumber int, Collected int DEFAULT 0);
CREATE TABLE PosItems (TicketID int, ItemID int, Packs int DEFAULT 0, Units int DEFAULT 0, SalesPrice decimal(15, 2),
  Discount float DEFAULT 0, ExtraDiscount float DEFAULT 0, IsContent int DEFAULT 0);
CREATE TABLE Items (ID int PRIMARY KEY, Name nvarchar(100), SalesPrice decimal(15, 2), Parts int DEFAULT 1, Vendor_ID int,
  ReorderStatus nvarchar(100), LastVendor nvarchar(20), Minimum float, Maximum float, OrderSize float,
  ReOrderDateRank datetime, LastOrderTime datetime, LastPOFrom int, ReOrderVisible int DEFAULT 1, NetExport int DEFAULT 0);
CREATE TABLE Work (Item_ID int, StoreID int, Packs int DEFAULT 0, Units int DEFAULT 0);
CREATE TABLE Stores (ID int PRIMARY KEY, Name nvarchar(50), Hidden int DEFAULT 0);
CREATE TABLE Shifts (ID int PRIMARY KEY, Cash float, Counted float, zEndTime datetime, MachineName nvarchar(50));
