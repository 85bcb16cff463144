-- Stands in for the back end's data: a small sample community. Passwords are MD5 of '123456'.
insert into Department(DeptID, ParentDept, DeptName, ShortName, DeptNo, DeptList, DeptTypeID) values
 (1, 0, '城关区', '城关', 1, '<1>', 110),
 (10, 1, '东城街道', '东城', 2, '<1><10>', 111),
 (107, 10, '幸福社区', '幸福', 3, '<1><10><107>', 112),
 (108, 10, '和平社区', '和平', 4, '<1><10><108>', 112);

insert into Users(UserID, UserName, Password, PrivID, DeptID, StatDept, GridID, UserNo, Mobile, BindIMEI, IMEI, DutyType) values
 ('wg001', '张伟', 'e10adc3949ba59abbe56e057f20f883e', 20, 107, 107, 1, 1, '13800000001', 0, '', 1),
 ('sq001', '李娜', 'e10adc3949ba59abbe56e057f20f883e', 11, 107, 107, 0, 2, '13800000002', 0, '', 1);

insert into C_Online(userid, VersionCode, VersionName) values ('wg001', 1, '1.0'), ('sq001', 1, '1.0');

insert into ComplaintsGrid(GridID, GridName, GridNo, GridGps, GridGpsCenter, DeptID) values
 (1, '幸福社区第一网格', 1, '118.7800,32.0400;118.7830,32.0400;118.7830,32.0430;118.7800,32.0430', '118.7815,32.0415', 107);

insert into GridCell(CellID, GridID, CellNo, CellName, CellAddress, CompanyName, LeaderName, LeaderTel, LeaderMobil, CellGps, CellGpsCenter) values
 (1, 1, 1, '幸福小区', '幸福路1号', '幸福物业', '王强', '025-84000001', '13900000001', '', '118.7806,32.0406'),
 (2, 1, 2, '和谐小区', '和谐路8号', '和谐物业', '赵敏', '025-84000002', '13900000002', '', '118.7822,32.0422');

insert into GridBuilding(BuildingID, GridID, CellID, BuildingNo, UserTypeID, BuildingName, BuildingAddress, BuildingGps, BuildingGpsCenter, BuildingMap) values
 (1, 1, 1, 1, 1, '1栋', '幸福路1号1栋', '', '118.7805,32.0405', ''),
 (2, 1, 1, 2, 1, '2栋', '幸福路1号2栋', '', '118.7808,32.0408', ''),
 (3, 1, 2, 1, 2, '1栋', '和谐路8号1栋', '', '118.7822,32.0422', '');

insert into GridRoom(RoomID, GridID, CellID, BuildingID, RoomNo, RoomAddress, PersonalTypeID, PeopleTypeID, RoomSourceID, PeopleCount,
  OriginAddress, AccountTypeID, AreaNumber, PeopleArea, LeaseDate, IsLease, LayerNumber, LayerID) values
 (1, 1, 1, 1, 101, '幸福路1号1栋101室', 10, 1, 1, 3, '', 10, '89.5', '29.8', null, 0, 6, 1),
 (2, 1, 1, 1, 102, '幸福路1号1栋102室', 20, 2, 1, 1, '安徽省合肥市', 20, '60', '60', '2024-03-01', 1, 6, 1),
 (3, 1, 1, 2, 201, '幸福路1号2栋201室', 10, 3, 2, 0, '', 10, '75', '0', null, 0, 6, 2),
 (4, 1, 2, 3, 101, '和谐路8号1栋101室', 10, 1, 3, 1, '', 10, '52', '52', null, 0, 3, 1);

insert into GridPersonal(PersonalID, DvcID, RecID, RoomID, GridID, PersonalNo, PersonalName, Sex, Notional, PersonalNumber, Birthday,
  Relation, Mobile, Company, DeformityLevelID, OldAgeServiceID, CommunistTypeID, PersonalTypeID, DifficultID) values
 (1, '', 0, 1, 1, 1, '陈建国', 1, '汉', '320102196503120011', '1965-03-12', '户主', '13700000001', '', 0, 0, 2, 10, 0),
 (2, '', 0, 1, 1, 2, '刘秀英', 2, '汉', '320102196708150022', '1967-08-15', '配偶', '13700000002', '', 0, 0, 0, 10, 0),
 (3, '', 0, 1, 1, 3, '陈晨', 1, '汉', '320102199201200033', '1992-01-20', '子女', '13700000003', '东城科技公司', 0, 0, 1, 20, 0),
 (4, '', 0, 2, 1, 4, '孙丽', 2, '回', '340104198811020044', '1988-11-02', '户主', '13700000004', '幸福超市', 0, 0, 0, 20, 0),
 (5, '', 0, 4, 1, 5, '周福生', 1, '汉', '320102194006300055', '1940-06-30', '户主', '13700000005', '', 2, 20, 0, 10, 10);

insert into GridHouse(HouseID, HouseTypeID, HouseContent, HousePnt, HousePeople, Mobile, HouseNote, DeptID) values
 (1, 1, '家政保洁', '幸福社区服务站', '钱阿姨', '13600000001', '周一至周五', 107),
 (2, 2, '水电维修', '幸福路3号', '吴师傅', '13600000002', '', 107),
 (3, 2, '家电维修', '和平路5号', '郑师傅', '13600000003', '', 108);

insert into ComplaintsRequestType(RequestTypeID, RequestType, RequestNo) values
 (1, '咨询', 1), (2, '求助', 2), (3, '投诉', 3), (4, '建议', 4),
 (7, '登记', 7), (9, '突发事件', 9), (18, '设施报修', 18), (90, '其他', 90);

insert into ComplaintsStep(StepID, StepName) values (1, '受理'), (2, '派遣'), (3, '处置'), (4, '办结');

insert into Complaints(DvcID, RecID, StepID, RequestTypeID, ComplaintsNo, AcceptDate, StatusID, DataSourceID, PersonalID, RequUser,
  RequSex, RequAge, RequID, RequAddress, RequMobil, RequTogetherID, RequTogether, RequSubject, RequContent, HostDeptID, HostToUser,
  HostPlanDate, IsComplete, IsReply, ReplyContent, GpsCenter, GridID) values
 ('', 0, 2, 2, '2024050001', '2024-05-06 09:30:00', 2, 2, 1, '陈建国', '男', 59, '320102196503120011', '幸福路1号1栋101室',
  '13700000001', '', '', '楼道灯不亮', '1栋楼道灯损坏，夜间出行不便。', 107, '张伟', '2024-05-10 17:00:00', 0, 0, '', '118.7805,32.0405', 1);

insert into Attend_Config values (1, '上午上班', '上午下班', '下午上班', '下午下班', '加班上班', '加班下班',
 '08:30', '11:30', '14:00', '17:30', '18:30', '21:00', 1, 2, 1, 2, 0, 0);

insert into AppVersion(VerCode, VerName, UpgradNote) values (1, '1.0', '首个版本');

insert into Sys_Code(CodeID, CodeNo, CodeName, CodeFlag, Reserve, FuncCode) values
 (1, 1, '晴', 'Weather_WeatherTypeID', 0, null), (2, 2, '多云', 'Weather_WeatherTypeID', 0, null),
 (3, 3, '阴', 'Weather_WeatherTypeID', 0, null), (4, 4, '雨', 'Weather_WeatherTypeID', 0, null),
 (5, 5, '雪', 'Weather_WeatherTypeID', 0, null),
 (11, 1, '网格员上报', 'Step_DataSource', 0, null), (12, 2, '电话', 'Step_DataSource', 0, null),
 (13, 3, '来访', 'Step_DataSource', 0, null),
 (21, 1, '待受理', 'Step_Status', 0, null), (22, 2, '办理中', 'Step_Status', 0, null), (23, 3, '已办结', 'Step_Status', 0, null),
 (31, 10, '公共设施损坏', 'GridEvent_EventTypeID', 3, null), (32, 20, '背街小巷不洁', 'GridEvent_EventTypeID', 3, null),
 (33, 30, '新增孕妇', 'GridEvent_EventTypeID', 1, null), (34, 40, '居民房屋出租', 'GridEvent_EventTypeID', 2, null),
 (35, 50, '社区突发事件', 'GridEvent_EventTypeID', 3, null), (36, 60, '邻里纠纷矛盾', 'GridEvent_EventTypeID', 1, null),
 (37, 90, '其他', 'GridEvent_EventTypeID', 3, null),
 (41, 1, '信息上报', 'GridEvent_EventPropertyID', 0, null), (42, 2, '信息落实', 'GridEvent_EventPropertyID', 0, null),
 (51, 1, '人员走失', 'GridEvent_EventName', 50, null), (52, 2, '邻里纠纷', 'GridEvent_EventName', 60, null),
 (53, 3, '楼道堆物', 'GridEvent_EventName', 20, null), (54, 4, '房屋漏水', 'GridEvent_EventName', 90, null),
 (55, 5, '路灯损坏', 'GridEvent_EventName', 10, null), (56, 6, '垃圾未清运', 'GridEvent_EventName', 20, null),
 (57, 7, '井盖缺失', 'GridEvent_EventName', 10, null), (58, 8, '道路积水', 'GridEvent_EventName', 20, null),
 (61, 1, '住宅', 'GridBuilding_UserTypeID', 0, null), (62, 2, '商住', 'GridBuilding_UserTypeID', 0, null),
 (71, 1, '家政服务', 'GridHouse_HousTypeID', 0, null), (72, 2, '维修服务', 'GridHouse_HousTypeID', 0, null),
 (81, 1, '自住', 'GridRoom_PeoplePropertyID', 0, null), (82, 2, '出租', 'GridRoom_PeoplePropertyID', 0, null),
 (83, 3, '空置', 'GridRoom_PeoplePropertyID', 0, null),
 (91, 1, '商品房', 'GridRoom_RoomSourceID', 0, null), (92, 2, '房改房', 'GridRoom_RoomSourceID', 0, null),
 (93, 3, '公租房', 'GridRoom_RoomSourceID', 0, null),
 (101, 1, '家中情况正常', 'GridRoom_PersonalTypeNote', 0, null), (102, 2, '了解身体状况', 'GridRoom_PersonalTypeNote', 10, null),
 (103, 3, '宣传就业政策', 'GridRoom_PersonalTypeNote', 20, null),
 (111, 1, '男', 'GridPersonal_Sex', 0, null), (112, 2, '女', 'GridPersonal_Sex', 0, null),
 (121, 1, '户主', 'GridPersonal_RelationID', 0, null), (122, 2, '配偶', 'GridPersonal_RelationID', 0, null),
 (123, 3, '子女', 'GridPersonal_RelationID', 0, null), (124, 4, '父母', 'GridPersonal_RelationID', 0, null),
 (131, 10, '常住人口', 'GridPersonal_PersonalMngTypeID', 0, null), (132, 20, '寄住人口', 'GridPersonal_PersonalMngTypeID', 0, null),
 (133, 30, '未落户人口', 'GridPersonal_PersonalMngTypeID', 0, null), (134, 90, '流动人口', 'GridPersonal_PersonalMngTypeID', 0, null),
 (141, 10, '城镇', 'GridPersonal_AccountTypeID', 0, null), (142, 20, '农村', 'GridPersonal_AccountTypeID', 0, null),
 (151, 10, '初中及以下', 'GridPersonal_DegreeID', 0, null), (152, 20, '高中', 'GridPersonal_DegreeID', 0, null),
 (153, 30, '中专', 'GridPersonal_DegreeID', 0, null), (154, 35, '大专', 'GridPersonal_DegreeID', 0, null),
 (155, 40, '大学本科', 'GridPersonal_DegreeID', 0, null), (156, 50, '硕士研究生', 'GridPersonal_DegreeID', 0, null),
 (157, 60, '博士研究生', 'GridPersonal_DegreeID', 0, null),
 (161, 10, '未婚', 'GridPersonal_MaritalStatusID', 0, null), (162, 20, '已婚', 'GridPersonal_MaritalStatusID', 0, null),
 (163, 30, '离婚', 'GridPersonal_MaritalStatusID', 0, null), (164, 40, '丧偶', 'GridPersonal_MaritalStatusID', 0, null),
 (171, 10, '无业', 'GridPersonal_BirthControlID', 0, null), (172, 20, '在职', 'GridPersonal_BirthControlID', 0, null),
 (173, 30, '流动', 'GridPersonal_BirthControlID', 0, null),
 (181, 0, '否', 'GridPersonal_IsBirthControl', 0, null), (182, 1, '是', 'GridPersonal_IsBirthControl', 0, null),
 (191, 10, '上环', 'GridPersonal_BirthProtectionID', 0, null), (192, 20, '结扎', 'GridPersonal_BirthProtectionID', 0, null),
 (193, 30, '药具', 'GridPersonal_BirthProtectionID', 0, null), (194, 40, '其他', 'GridPersonal_BirthProtectionID', 0, null),
 (201, 10, '独生子女父母奖励费', 'GridPersonal_BirthControlServiceID', 0, null), (202, 20, '享受国家特别扶助', 'GridPersonal_BirthControlServiceID', 0, null),
 (203, 30, '享受政府令救助', 'GridPersonal_BirthControlServiceID', 0, null), (204, 40, '其他优惠政策', 'GridPersonal_BirthControlServiceID', 0, null),
 (211, 10, '未服兵役', 'GridPersonal_VeteranStatusID', 0, null), (212, 20, '退出现役', 'GridPersonal_VeteranStatusID', 0, null),
 (213, 30, '士兵预备役', 'GridPersonal_VeteranStatusID', 0, null), (214, 40, '军官预备役', 'GridPersonal_VeteranStatusID', 0, null),
 (215, 50, '服现役', 'GridPersonal_VeteranStatusID', 0, null),
 (221, 1, '一级', 'GridPersonal_DeformityLevelID', 0, null), (222, 2, '二级', 'GridPersonal_DeformityLevelID', 0, null),
 (231, 10, '无', 'GridPersonal_ReligionID', 0, null), (232, 20, '佛教', 'GridPersonal_ReligionID', 0, null),
 (233, 30, '喇嘛教', 'GridPersonal_ReligionID', 0, null), (234, 40, '道教', 'GridPersonal_ReligionID', 0, null),
 (235, 50, '天主教', 'GridPersonal_ReligionID', 0, null), (236, 60, '基督教', 'GridPersonal_ReligionID', 0, null),
 (237, 70, '东正教', 'GridPersonal_ReligionID', 0, null), (238, 80, '伊斯兰教', 'GridPersonal_ReligionID', 0, null),
 (239, 90, '其他', 'GridPersonal_ReligionID', 0, null),
 (241, 10, '独生子女老人', 'GridPersonal_OldAgeServiceID', 0, null), (242, 20, '孤寡老人', 'GridPersonal_OldAgeServiceID', 0, null),
 (243, 30, '空巢老人', 'GridPersonal_OldAgeServiceID', 0, null),
 (251, 10, '低保救助', 'GridPersonal_SocietyServiceID', 0, null), (252, 20, '残疾人救助', 'GridPersonal_SocietyServiceID', 0, null),
 (253, 30, '大病救助', 'GridPersonal_SocietyServiceID', 0, null), (254, 40, '困难学生救助', 'GridPersonal_SocietyServiceID', 0, null),
 (255, 50, '特困家庭救助', 'GridPersonal_SocietyServiceID', 0, null), (256, 60, '高龄补贴', 'GridPersonal_SocietyServiceID', 0, null),
 (257, 70, '货币化养老', 'GridPersonal_SocietyServiceID', 0, null), (258, 80, '年终救助', 'GridPersonal_SocietyServiceID', 0, null),
 (261, 0, '非党员', 'GridPersonal_CommunistTypeID', 0, null), (262, 1, '预备党员', 'GridPersonal_CommunistTypeID', 0, null),
 (263, 2, '正式党员', 'GridPersonal_CommunistTypeID', 0, null),
 (271, 10, '未参加', 'GridPersonal_SafetyYearID', 0, null), (272, 20, '职工养老', 'GridPersonal_SafetyYearID', 0, null),
 (281, 10, '未参加', 'GridPersonal_SafetyMedicalID', 0, null), (282, 20, '职工医保', 'GridPersonal_SafetyMedicalID', 0, null),
 (291, 10, '退休', 'GridPersonal_PersonalTypeID', 0, null), (292, 20, '在职', 'GridPersonal_PersonalTypeID', 0, null),
 (293, 30, '就业转失业', 'GridPersonal_PersonalTypeID', 0, null), (294, 40, '高校毕业生', 'GridPersonal_PersonalTypeID', 0, null),
 (295, 50, '残疾人', 'GridPersonal_PersonalTypeID', 0, null), (296, 60, '农村劳动力', 'GridPersonal_PersonalTypeID', 0, null),
 (297, 90, '其他', 'GridPersonal_PersonalTypeID', 0, null),
 (301, 10, '4050', 'GridPersonal_DifficultID', 0, null), (302, 15, '零就业家庭', 'GridPersonal_DifficultID', 0, null),
 (303, 20, '残疾人', 'GridPersonal_DifficultID', 0, null), (304, 25, '退伍军人', 'GridPersonal_DifficultID', 0, null),
 (305, 30, '县级以上劳动模范', 'GridPersonal_DifficultID', 0, null), (306, 35, '军烈属', 'GridPersonal_DifficultID', 0, null),
 (307, 40, '单亲抚养未成年者', 'GridPersonal_DifficultID', 0, null), (308, 45, '现役军人家属', 'GridPersonal_DifficultID', 0, null),
 (309, 50, '低保户', 'GridPersonal_DifficultID', 0, null), (310, 55, '公益性岗位', 'GridPersonal_DifficultID', 0, null),
 (311, 10, '正规就业', 'GridPersonal_WorkTypeID', 0, null), (312, 20, '自主创业', 'GridPersonal_WorkTypeID', 0, null),
 (313, 30, '公益性岗位', 'GridPersonal_WorkTypeID', 0, null), (314, 40, '劳务输出', 'GridPersonal_WorkTypeID', 0, null),
 (315, 50, '灵活就业', 'GridPersonal_WorkTypeID', 0, null),
 (321, 10, '企业吸纳', 'GridPersonal_WorkIdeaID', 0, null), (322, 20, '自主创业', 'GridPersonal_WorkIdeaID', 0, null),
 (323, 30, '劳务输出', 'GridPersonal_WorkIdeaID', 0, null), (324, 50, '其他', 'GridPersonal_WorkIdeaID', 0, null);
