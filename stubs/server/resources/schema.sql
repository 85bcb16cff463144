-- Stands in for the back end's SQL Server database: the tables and columns that the app's SQL names.
create table Department(DeptID int primary key, ParentDept int, DeptName nvarchar(50), ShortName nvarchar(20),
  DeptNo int, DeptList varchar(200), DeptTypeID int);

create table Users(UserID varchar(50) primary key, UserName nvarchar(50), Password varchar(50), PrivID int,
  DeptID int, StatDept int, GridID int, UserNo int, Mobile varchar(20), BindIMEI int, IMEI varchar(50),
  DutyType int, Gps varchar(100), GpsTime datetime);

create table UsersGps(GpsID int identity primary key, UserId varchar(50), GpsTime datetime,
  GpsX float, GpsY float, baidux float, baiduy float);

create table C_Online(userid varchar(50) primary key, VersionCode int, VersionName varchar(20), IsOnline int,
  LoginTime datetime, HeartbeatTime datetime);

create table ComplaintsGrid(GridID int primary key, GridName nvarchar(50), GridNo int, GridGps varchar(2000),
  GridGpsCenter varchar(100), DeptID int);

create table GridCell(CellID int primary key, GridID int, CellNo int, CellName nvarchar(50), CellAddress nvarchar(100),
  CompanyName nvarchar(100), LeaderName nvarchar(20), LeaderTel varchar(20), LeaderMobil varchar(20),
  CellGps varchar(2000), CellGpsCenter varchar(100));

create table GridBuilding(BuildingID int primary key, GridID int, CellID int, BuildingNo int, UserTypeID int,
  BuildingName nvarchar(50), BuildingAddress nvarchar(100), BuildingGps varchar(2000), BuildingGpsCenter varchar(100),
  BuildingMap varchar(200));

create table GridRoom(RoomID int primary key, GridID int, CellID int, BuildingID int, RoomNo int, RoomAddress nvarchar(100),
  PersonalTypeID int, PeopleTypeID int, RoomSourceID int, PeopleCount int, OriginAddress nvarchar(100),
  AccountTypeID int, AreaNumber varchar(20), PeopleArea varchar(20), LeaseDate date, IsLease int,
  LayerNumber int, LayerID int);

create table GridPersonal(PersonalID int primary key, DvcID varchar(50), RecID int, RoomID int, GridID int,
  PersonalNo int, PersonalName nvarchar(50), Sex int, Notional nvarchar(20), PersonalNumber varchar(20),
  Birthday date, Relation nvarchar(20), Mobile varchar(20), Company nvarchar(100), DeformityLevelID int,
  OldAgeServiceID int, CommunistTypeID int, PersonalTypeID int, DifficultID int,
  AccountTypeID int, HealthInfo nvarchar(100), DegreeID int, College nvarchar(100), MaritalStatusID int, MaritalDate nvarchar(50),
  VeteranStatusID int, VeteranStart nvarchar(50), VeteranEnd nvarchar(50), VeteranCompany nvarchar(100), VeteranLeader nvarchar(50),
  VeteranYear nvarchar(50), DeformityCardnum nvarchar(50), DeformityCardDate nvarchar(50), ReligionID int, ReligionDate nvarchar(50),
  Old60Date nvarchar(50), Old70Date nvarchar(50), UnemDate nvarchar(50), UnemCardNum nvarchar(50), UnemCardDate nvarchar(50),
  UnemMoneyStart nvarchar(50), UnemMoneyEnd nvarchar(50),
  PersonalMngTypeID int, BirthControlID int, IsBirthControl int, BrithMoney nvarchar(50), BrithMoneyStart nvarchar(50),
  BrithCardNum nvarchar(50), BrithCardDate nvarchar(50), BirthProtectionID int, BirthControlServiceID int, SocietyServiceID int,
  SocietyCount nvarchar(50), SocietyDate nvarchar(100), SocietyMoney nvarchar(50), CommunistDate nvarchar(50),
  CommunistOfficialDate nvarchar(50), CommunistMoney nvarchar(100), GroupName nvarchar(100), GroupStartDate nvarchar(50),
  GroupEndDate nvarchar(50), IsSocialSecurity int, IsMedicare int, SafetyYearID int, SafetyMedicalID int, SafetyDate nvarchar(50),
  OldMoneyDate nvarchar(100), WorkIdeaID int, LearnNote nvarchar(100), LearnDate nvarchar(50), WorkTypeID int);

create table GridHouse(HouseID int primary key, HouseTypeID int, HouseContent nvarchar(200), HousePnt nvarchar(100),
  HousePeople nvarchar(20), Mobile varchar(20), HouseNote nvarchar(200), DeptID int);

create table Sys_Code(CodeID int primary key, CodeNo int, CodeName nvarchar(50), CodeFlag varchar(50), Reserve int,
  FuncCode varchar(50));

create table ComplaintsRequestType(RequestTypeID int primary key, RequestType nvarchar(50), RequestNo int);

create table ComplaintsStep(StepID int primary key, StepName nvarchar(50));

create table Complaints(ComplaintsID int identity(100, 1) primary key, DvcID varchar(50), RecID int, StepID int,
  RequestTypeID int, ComplaintsNo varchar(30), AcceptDate datetime, StatusID int, DataSourceID int, PersonalID int,
  RequUser nvarchar(20), RequSex nvarchar(4), RequAge int, RequID varchar(20), RequAddress nvarchar(100),
  RequMobil varchar(20), RequTogetherID varchar(20), RequTogether nvarchar(50), RequSubject nvarchar(100),
  RequContent nvarchar(1000), HostDeptID int, HostToUser nvarchar(50), HostPlanDate datetime, IsComplete int,
  IsReply int, ReplyContent nvarchar(1000), GpsCenter varchar(100), GridID int,
  -- as the data socket stores them (#Cmd2, #Cmd21); photos at Complaints/<ComplaintsID>/<file>
  EventTypeID int, RoomID int, PhotoSize int, PhotoFile varchar(100), UserId varchar(50), ReplyPhoto varchar(100));

create table GridEvent(EventID int identity primary key, DvcID varchar(50), RecID int, UserId varchar(50), DeptID int,
  GridID int, RoomID int, PersonalID int, EventPropertyID int, EventTypeID int, CreateTime datetime,
  EventName nvarchar(200), GpsCenter varchar(100),
  -- as the data socket stores them (#Cmd4); photos at GridEvent/<EventID>/<file>
  PhotoSize int, PhotoFile varchar(100), PersonalNames nvarchar(200));

create table GridEventCheck(EventCheckID int identity primary key, EventID int, GridID int, UserId varchar(50),
  UserName nvarchar(50), IsCheck int, CheckDate datetime, CheckText nvarchar(500));

-- NextInterViewDate is text: the app sends '' for none, which SQL Server's datetime took as 1900-01-01 and H2's refuses
create table GridInterView(InterViewID int identity primary key, PersonalTypeID int, DvcID varchar(50), RecID int,
  RoomID int, GridID int, UserId varchar(50), InterViewDate datetime, NextInterViewDate varchar(20),
  InterViewContent nvarchar(1000), IsNormal int);

create table Attend_Config(DutyTypeID int primary key,
  DutyName1 nvarchar(20), DutyName2 nvarchar(20), DutyName3 nvarchar(20), DutyName4 nvarchar(20), DutyName5 nvarchar(20), DutyName6 nvarchar(20),
  DutyTime1 varchar(5), DutyTime2 varchar(5), DutyTime3 varchar(5), DutyTime4 varchar(5), DutyTime5 varchar(5), DutyTime6 varchar(5),
  DutyType1 int, DutyType2 int, DutyType3 int, DutyType4 int, DutyType5 int, DutyType6 int);

create table Attend_Duty(DutyID int identity primary key, UserId varchar(50), DutyType int, RegisterType int,
  RegisterTime datetime, RegisterGps varchar(100), RegisterFlag int, RegisterNote nvarchar(100));

create table S_PrjWeather(WeatherID int identity primary key, StepID int, UserId varchar(50), WeatherDate datetime,
  WeatherTypeID int, WeatherNote nvarchar(100));

create table Notify_Comment(CommentID int identity primary key, NotifyId int, UserId varchar(50), ReplyContent nvarchar(1000));

create table Calendar(CalendarID int identity primary key, UserID varchar(50), StartTime datetime, EndTime datetime,
  Content nvarchar(1000));

-- the app version that UpgradVer.txt announces (highest VerCode)
create table AppVersion(VerCode int primary key, VerName varchar(20), UpgradNote nvarchar(500));

-- the message socket: pushes to a user (PushID is the queueid; IsOk is the app's ack, null until acked),
-- and what the app sends with action=sendmsg
create table SocketPush(PushID int identity primary key, UserID varchar(50), Flag varchar(50), Message nvarchar(1000),
  Cmd nvarchar(1000), CreateTime datetime default current_timestamp, SendCount int default 0, SendTime datetime,
  IsOk int, AckTime datetime);

create table SocketMessage(MessageID int identity primary key, UserID varchar(50), Flag varchar(50),
  Message nvarchar(1000), ReceiveTime datetime default current_timestamp);
