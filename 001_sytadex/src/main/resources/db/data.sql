-- Rows no job can create, inserted only when missing. They match stubs/server's stubs-data.json.
INSERT IGNORE INTO CLIENT_INFO (CLIENT_ID, SECRET, CLIENT_NM, CLIENT_DIV_CD, CLIENT_TYP_CD, CLIENT_LINK_INFO)
VALUES ('demo-client', 'demo-secret', 'Demo client', 'C', '01', '');

INSERT IGNORE INTO FUNC_CLIENT_INFO (FUNC_CD, CLIENT_ID) VALUES
	('FSC', 'demo-client'), ('FSR', 'demo-client'), ('FRT', 'demo-client'), ('FCC', 'demo-client'),
	('FCS', 'demo-client'), ('FPT', 'demo-client'), ('FCM', 'demo-client'), ('FCO', 'demo-client');

-- Merchant manager (/mng): the client of its CMS calls, each function's OTP endpoint (this program itself), the demo brand's
-- service and stamp-login key, the icon stamp (accumulate) the demo service enables, and the demo stamp on the demo stamp card.
INSERT IGNORE INTO FUNC_CLIENT_INFO (FUNC_CD, CLIENT_ID) VALUES ('MNG', 'demo-client');
INSERT IGNORE INTO FUNC_CD_INFO (FUNC_CD, FUNC_OTP_URL) VALUES
	('FSC', 'http://127.0.0.1:8080/fsc/otp'), ('FSR', 'http://127.0.0.1:8080/fsr/otp'), ('FRT', 'http://127.0.0.1:8080/frt/otp'),
	('FCS', 'http://127.0.0.1:8080/fcs/otp'), ('FPT', 'http://127.0.0.1:8080/fpt/otp');
INSERT IGNORE INTO BRND_SVC_INFO (BRND_ID, SVC_CD) VALUES ('V0000010001', 'S0001');
INSERT IGNORE INTO ICON_STAMP_INFO (SVC_CD, FUNC_CD, ACT_CD) VALUES ('S0001', 'FSC', '1');
INSERT IGNORE INTO MCNT_FUNC_STAMP_INFO (SVC_CD, MCNT_ID, FUNC_KEY, STAMP_NO, FUNC_CD) VALUES ('S0001', 'V0000010001000001', 'S0001FSC0001', 'ST0001', 'FSC');

-- The demo brand and store of the stubs server (read by the manage jobs' brand checks and merchant lists).
INSERT IGNORE INTO BRND_INFO (BRND_ID, BRND_NM, BRND_IMG_URL) VALUES ('V0000010001', 'Demo Brand', '');
-- The demo brand's stamp-login key (/mng/slogin/DEMOMNG0001).
UPDATE BRND_INFO SET MNG_UNQ_KEY = 'DEMOMNG0001' WHERE BRND_ID = 'V0000010001' AND MNG_UNQ_KEY IS NULL;
INSERT IGNORE INTO MCNT_INFO (MCNT_ID, BRND_ID, SVC_CD, MCNT_NM, MCNT_UNQ_KEY, ADDR, LATI, LONGI, TEL_NO, EML_ADR, USER_ID)
VALUES ('V0000010001000001', 'V0000010001', 'S0001', 'Demo Store', 'DEMO01', '1 Demo Street', 37.5665, 126.9780, '0200000000', '', 'manager@demo.test');
-- The demo store's random-number card number and daily random number (both given outside these programs).
UPDATE MCNT_INFO SET RNT_NO = 'A0000000001', DAY_RN = '4321' WHERE MCNT_ID = 'V0000010001000001' AND RNT_NO IS NULL;
-- The demo service's key (marketing coupons call the coupon server with it) and the demo store's stamp.
INSERT IGNORE INTO SVC_INFO (SVC_CD, SVC_KEY, CLIENT_ID) VALUES ('S0001', 'DEMOKEY0001', 'demo-client');
INSERT IGNORE INTO MCNT_STAMP_INFO (STAMP_NO, MCNT_ID, STAMP_DIV_CD) VALUES ('ST0001', 'V0000010001000001', '1');

-- Demo stamp cards, made from approved requests (STAT_CD 2) outside these programs. S0001FSC0001 (the stubs' stamp ST0001 names it):
-- the demo brand's card, 10 stamps give coupon CP0001, customers get card numbers. S0001FSC0002: the demo store's own card, 5 stamps,
-- at most 3 a day, coupon CP0002 issued by hand for 2 stamps. The demo client's agent ('' link info) serves the demo service.
INSERT IGNORE INTO STAMP_CARD_REQ_INFO (REQ_NO, SVC_CD, STAT_CD, FUNC_KEY, BRND_ID, MCNT_ID, INTEG_OP_YN, CARD_NM, EXP_DIV_CD, EXP_DIV_VAL,
	STAMP_ALL_CNT, DAY_ACCU_LMT_YN, DAY_ACCU_PSB_CNT, CPI_YN, PAGE_LINK_URL, REQ_ID, TMPL_NO) VALUES
	('DEMOFSCREQ0001', 'S0001', '2', 'S0001FSC0001', 'V0000010001', NULL, 'Y', 'Demo stamp card', '0', '', 10, 'N', 0, 'N', 'http://127.0.0.1:8080/fsc/sample', 'demo-client', '1'),
	('DEMOFSCREQ0002', 'S0001', '2', 'S0001FSC0002', 'V0000010001', 'V0000010001000001', 'N', 'Demo store card', '0', '', 5, 'Y', 3, 'N', 'http://127.0.0.1:8080/fsc/sample', 'demo-client', '1');
INSERT IGNORE INTO STAMP_CARD_INFO (FUNC_KEY, SVC_CD, CARD_NM, CARD_UNQ_KEY, SAMPLE_URL, BRND_ID, MCNT_ID, INTEG_OP_YN, EXP_DIV_CD, EXP_DIV_VAL,
	STAMP_ALL_CNT, BENEFIT_INFO, DAY_ACCU_LMT_YN, DAY_ACCU_PSB_CNT, MAX_STAMP_INIT_YN, CPN_AUTO_ISU_YN, CARD_NO_GEN_YN, CPI_YN, REQ_ID, TMPL_NO, REG_ID) VALUES
	('S0001FSC0001', 'S0001', 'Demo stamp card', 'DEMOCARD01', 'democard', 'V0000010001', 'V0000010001000001', 'Y', '0', '',
		10, 'A free drink for 10 stamps', 'N', 0, 'N', 'Y', 'Y', 'N', 'demo-client', '1', 'demo-client'),
	('S0001FSC0002', 'S0001', 'Demo store card', 'DEMOCARD02', NULL, 'V0000010001', 'V0000010001000001', 'N', '0', '',
		5, 'A cookie for 2 stamps', 'Y', 3, 'N', 'N', 'N', 'N', 'demo-client', '1', 'demo-client');
INSERT IGNORE INTO CPN_INFO (CPN_CD, FUNC_KEY, FUNC_CD, ISU_SEQ, CPN_NM, CPN_TYP_CD, CPN_DIV_CD, CPN_USE_YN, CPN_DESC, ISU_ST_DT, ISU_ST_TM,
	ISU_EN_DT, ISU_EN_TM, EXP_DAY_CALC_DIV_CD, EXP_DAY_CALC_VAL, REG_ID) VALUES
	('CP0001', 'S0001FSC0001', 'FSC', 10, 'Demo Coupon', '1', '', 'Y', 'One free drink', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client'),
	('CP0002', 'S0001FSC0002', 'FSC', 2, 'Demo cookie', '1', '', 'Y', 'One cookie', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client');
INSERT IGNORE INTO STAMP_CARD_CPN_ISU_INFO (FUNC_KEY, STAMP_PUB_CNT, CPN_CD) VALUES ('S0001FSC0001', 10, 'CP0001'), ('S0001FSC0002', 2, 'CP0002');
INSERT IGNORE INTO MCNT_FUNC_INFO (SVC_CD, MCNT_ID, FUNC_CD, FUNC_KEY, BRND_ID, REG_ID) VALUES
	('S0001', 'V0000010001000001', 'FSC', 'S0001FSC0001', 'V0000010001', 'demo-client'),
	('S0001', 'V0000010001000001', 'FSC', 'S0001FSC0002', 'V0000010001', 'demo-client');
INSERT IGNORE INTO AGT_SVC_INFO (AGT_ID, SVC_CD) VALUES ('', 'S0001');

-- Demo stamp roulettes: a roulette is made from an approved request (STAT_CD 2) outside these programs.
-- S0001FRT0001 spins freely and always wins (rate 100); S0001FRT0002 needs a stamp first, wins by quantity, once per customer;
-- S0001FRT0003 is the one the management examples change.
INSERT IGNORE INTO STAMP_ROUL_REQ_INFO (REQ_NO, SVC_CD, STAT_CD, FUNC_KEY, BRND_ID, ROUL_NM, EXP_DIV_CD, PRIZE_DIV_CD, DUPL_DIV_CD, DUPL_DIV_CNT, PAGE_LINK_URL, REQ_ID, TMPL_NO) VALUES
	('DEMOFRTREQ0001', 'S0001', '2', 'S0001FRT0001', 'V0000010001', 'Demo roulette', '0', 'R', '9', NULL, 'http://127.0.0.1:8080/roulette/', 'demo-client', '1'),
	('DEMOFRTREQ0002', 'S0001', '2', 'S0001FRT0002', 'V0000010001', 'Demo stamp roulette', '0', 'Q', '2', '1', 'http://127.0.0.1:8080/roulette/', 'demo-client', '1'),
	('DEMOFRTREQ0003', 'S0001', '2', 'S0001FRT0003', 'V0000010001', 'Demo managed roulette', '0', 'R', '1', '3', 'http://127.0.0.1:8080/roulette/', 'demo-client', '1');
INSERT IGNORE INTO STAMP_ROUL_INFO (FUNC_KEY, SVC_CD, BRND_ID, MCNT_ID, ROUL_NM, ROUL_UNQ_KEY, ROUL_USE_YN, ROUL_ISU_DIV_CD, EXPS_YN,
	ST_DT, ST_TM, EN_DT, EN_TM, EXP_DIV_CD, BENEFIT_INFO, PRIZE_DIV_CD, DUPL_DIV_CD, DUPL_DIV_CNT, PAGE_LINK_URL, REQ_ID, TMPL_NO, REG_ID) VALUES
	('S0001FRT0001', 'S0001', 'V0000010001', 'V0000010001000001', 'Demo roulette', 'DEMOROUL01', 'Y', 'N', 'Y',
		'20250101', '0000', '99991231', '2359', '0', 'A free drink', 'R', '9', NULL, 'http://127.0.0.1:8080/roulette/', 'demo-client', '1', 'demo-client'),
	('S0001FRT0002', 'S0001', 'V0000010001', 'V0000010001000001', 'Demo stamp roulette', 'DEMOROUL02', 'Y', 'S', 'Y',
		'20250101', '0000', '99991231', '2359', '0', 'A cake', 'Q', '2', '1', 'http://127.0.0.1:8080/roulette/', 'demo-client', '1', 'demo-client'),
	('S0001FRT0003', 'S0001', 'V0000010001', '', 'Demo managed roulette', 'DEMOROUL03', 'Y', 'N', 'Y',
		'20250101', '0000', '99991231', '2359', '0', 'A cookie', 'R', '1', '3', 'http://127.0.0.1:8080/roulette/', 'demo-client', '1', 'demo-client');
INSERT IGNORE INTO CPN_INFO (CPN_CD, FUNC_KEY, FUNC_CD, ISU_SEQ, CPN_NM, CPN_TYP_CD, CPN_DESC, ISU_ST_DT, ISU_ST_TM, ISU_EN_DT, ISU_EN_TM,
	EXP_DAY_CALC_DIV_CD, EXP_DAY_CALC_VAL, REG_ID) VALUES
	('FRTDEMO01', 'S0001FRT0001', 'FRT', 1, 'Roulette drink', '1', 'One free drink', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client'),
	('FRTDEMO02', 'S0001FRT0002', 'FRT', 1, 'Roulette cake', '1', 'One free cake', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client'),
	('FRTDEMO03', 'S0001FRT0003', 'FRT', 1, 'Roulette cookie', '1', 'One free cookie', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client');
INSERT IGNORE INTO STAMP_ROUL_CPN_INFO (FUNC_KEY, CPN_CD, DIV_CD, PRIZE_RATE, ALL_ISU_LMT_YN, ALL_ISU_LMT_CNT, DAY_ISU_LMT_YN, DAY_ISU_LMT_CNT) VALUES
	('S0001FRT0001', 'FRTDEMO01', '0', 100, 'N', 0, 'N', 0),
	('S0001FRT0002', 'FRTDEMO02', '0', 0, 'N', 1, 'N', 0),
	('S0001FRT0003', 'FRTDEMO03', '0', 50, 'N', 0, 'N', 0);

-- Demo stamp rallies, each made from an approved request (STAT_CD 2, approval happens outside these programs), one order at the demo
-- store: S0001FSR0001 (an order coupon), S0001FSR0002 the one the management examples change (a coupon at 1 stamp). The demo
-- store's stamp ST0001 accumulates and uses for S0001FSR0001 (the platform's stamp registry).
INSERT IGNORE INTO STAMP_RALLY_REQ_INFO (REQ_NO, SVC_CD, STAT_CD, FUNC_KEY, BRND_ID, RALLY_NM, EXP_DIV_CD, EXP_DIV_VAL, DSN_EXP_DT, DSN_EXP_TM,
	STAMP_ALL_CNT, BENEFIT_INFO, ALL_JOIN_LMT_YN, ALL_JOIN_PSB_CNT, DAY_JOIN_LMT_YN, DAY_JOIN_PSB_CNT, DAY_ACCU_LMT_YN, DAY_ACCU_PSB_CNT,
	ACCU_ODR_CMPS_YN, MCNT_DAY_ACCU_LMT_YN, MCNT_DAY_ACCU_PSB_CNT, PAGE_LINK_URL, REQ_ID, REQ_STAMP_CNT, TMPL_NO) VALUES
	('DEMOFSRREQ0001', 'S0001', '2', 'S0001FSR0001', 'V0000010001', 'Demo stamp rally', '0', '', '', '', 1, 'A free drink',
		'N', 0, 'N', 0, 'N', 0, 'N', 'N', 0, 'http://127.0.0.1:8080/stamprally/', 'demo-client', 0, '1'),
	('DEMOFSRREQ0002', 'S0001', '2', 'S0001FSR0002', 'V0000010001', 'Demo managed rally', '0', '', '', '', 1, 'A cookie',
		'N', 0, 'N', 0, 'N', 0, 'N', 'N', 0, 'http://127.0.0.1:8080/stamprally/', 'demo-client', 0, '1');
INSERT IGNORE INTO STAMP_RALLY_INFO (FUNC_KEY, SVC_CD, RALLY_NM, RALLY_UNQ_KEY, SAMPLE_URL, RALLY_USE_YN, EXPS_YN, EXP_DIV_CD, STAMP_ALL_CNT,
	BENEFIT_INFO, ALL_JOIN_LMT_YN, ALL_JOIN_PSB_CNT, DAY_JOIN_LMT_YN, DAY_JOIN_PSB_CNT, DAY_ACCU_LMT_YN, DAY_ACCU_PSB_CNT, ACCU_ODR_CMPS_YN,
	MCNT_DAY_ACCU_LMT_YN, MCNT_DAY_ACCU_PSB_CNT, REG_ID) VALUES
	('S0001FSR0001', 'S0001', 'Demo stamp rally', 'DEMORALLY01', 'DEMORALLY01', 'Y', 'Y', '0', 1, 'A free drink', 'N', 0, 'N', 0, 'N', 0, 'N', 'N', 0, 'demo-client'),
	('S0001FSR0002', 'S0001', 'Demo managed rally', 'DEMORALLY02', 'DEMORALLY02', 'Y', 'Y', '0', 1, 'A cookie', 'N', 0, 'N', 0, 'N', 0, 'N', 'N', 0, 'demo-client');
INSERT IGNORE INTO AGT_FUNC_INFO (AGT_ID, SVC_CD, FUNC_CD, FUNC_KEY) VALUES ('', 'S0001', 'FSR', 'S0001FSR0001'), ('', 'S0001', 'FSR', 'S0001FSR0002');
INSERT IGNORE INTO STAMP_RALLY_ODR_INFO (FUNC_KEY, RALLY_ODR_NO, SVC_CD, RALLY_ORR_NO_DESC) VALUES
	('S0001FSR0001', 1, 'S0001', 'Demo Store'), ('S0001FSR0002', 1, 'S0001', 'Demo Store');
INSERT IGNORE INTO STAMP_RALLY_ODR_MCNT_INFO (FUNC_KEY, RALLY_ODR_NO, MCNT_ID, SVC_CD) VALUES
	('S0001FSR0001', 1, 'V0000010001000001', 'S0001'), ('S0001FSR0002', 1, 'V0000010001000001', 'S0001');
INSERT IGNORE INTO CPN_INFO (CPN_CD, FUNC_KEY, FUNC_CD, ISU_SEQ, CPN_NM, CPN_TYP_CD, CPN_DIV_CD, CPN_USE_YN, CPN_DESC, CPN_IMG_URL, CPN_IMG_DTL_URL,
	ISU_ST_DT, ISU_ST_TM, ISU_EN_DT, ISU_EN_TM, EXP_DAY_CALC_DIV_CD, EXP_DAY_CALC_VAL, REG_ID) VALUES
	('S0001FSR0001001', 'S0001FSR0001', 'FSR', 1, 'Rally drink', '1', '', 'Y', 'One free drink', '', '', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client'),
	('S0001FSR0002001', 'S0001FSR0002', 'FSR', 1, 'Rally cookie', '1', '', 'Y', 'One free cookie', '', '', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client');
INSERT IGNORE INTO STAMP_RALLY_ODR_CPN_INFO (FUNC_KEY, RALLY_ODR_NO, CPN_CD, SVC_CD) VALUES ('S0001FSR0001', 1, 'S0001FSR0001001', 'S0001');
INSERT IGNORE INTO STAMP_RALLY_CPN_ISU_INFO (FUNC_KEY, STAMP_PUB_CNT, CPN_CD, SVC_CD) VALUES ('S0001FSR0002', 1, 'S0001FSR0002001', 'S0001');
INSERT IGNORE INTO MCNT_FUNC_STAMP_INFO (SVC_CD, MCNT_ID, FUNC_KEY, STAMP_NO, FUNC_CD, RALLY_ODR_NO, STAMP_DIV_CD) VALUES
	('S0001', 'V0000010001000001', 'S0001FSR0001', 'ST0001', 'FSR', 1, '3');

-- Demo terms of the demo stamp card (TERMS_TYP_CD 10 = mandatory): terms are written outside these programs.
INSERT IGNORE INTO FUNC_TERMS_INFO (TERMS_NO, SVC_CD, FUNC_KEY, TERMS_CD, TERMS_TYP_CD, TERMS_TITLE, TERMS_TEXT) VALUES
	(1, 'S0001', 'S0001FSC0001', 'FSC-USE', '10', 'Terms of use', 'Stamps are collected per store and expire with the card.'),
	(2, 'S0001', 'S0001FSC0001', 'FSC-MKT', '20', 'Marketing notices', 'The store may send news and coupons.');

-- Demo marketing coupon S0001FCS0001 of the approved request DEMOFCSREQ0001 (requests are approved outside these programs):
-- one coupon valid 30 days, issued any number of times per customer, usable by PIN and at the demo store by stamp or merchant.
INSERT IGNORE INTO FUNC_REQ_INFO (REQ_NO, SVC_CD, STAT_CD, FUNC_KEY, BRND_ID, FUNC_NM, ST_DT, EN_DT, ISU_LIMIT_YN, ISU_LIMIT_CNT,
	DAY_ISU_LIMIT_YN, DAY_ISU_LIMIT_CNT, SEND_DIV_CD, PIN_AUTH_YN, STAMP_AUTH_YN, CPN_DIV_CD, CPN_VAL_INFO, REQ_ID, TMPL_NO) VALUES
	('DEMOFCSREQ0001', 'S0001', '2', 'S0001FCS0001', 'V0000010001', 'Demo marketing coupon', '20250101', '99991231', 'N', 0, 'N', 0,
		'000', 'Y', 'Y', '2', '1000', 'demo-client', '1');
INSERT IGNORE INTO FUNC_INFO (FUNC_KEY, SVC_CD, AGT_ID, FUNC_NM, STAT_CD, ST_DT, EN_DT, ISU_LIMIT_YN, ISU_LIMIT_CNT, DAY_ISU_LIMIT_YN,
	DAY_ISU_LIMIT_CNT, DUP_ISU_YN, DUP_ISU_CNT, SEND_DIV_CD, PIN_AUTH_YN, STAMP_AUTH_YN, CPN_DIV_CD, CPN_VAL_INFO, REG_ID) VALUES
	('S0001FCS0001', 'S0001', '', 'Demo marketing coupon', '1', '20250101', '99991231', 'N', 0, 'N', 0, 'Y', 0, '000', 'Y', 'Y', '2', '1000', 'demo-client');
INSERT IGNORE INTO AGT_FUNC_INFO (AGT_ID, SVC_CD, FUNC_CD, FUNC_KEY) VALUES ('', 'S0001', 'FCS', 'S0001FCS0001');
INSERT IGNORE INTO CPN_INFO (CPN_CD, FUNC_KEY, FUNC_CD, ISU_SEQ, CPN_NM, CPN_TYP_CD, CPN_DIV_CD, CPN_USE_YN, CPN_DESC, ISU_ST_DT, ISU_ST_TM,
	ISU_EN_DT, ISU_EN_TM, EXP_DAY_CALC_DIV_CD, EXP_DAY_CALC_VAL, REG_ID) VALUES
	('S0001FCS0001001', 'S0001FCS0001', 'FCS', 1, '1,000 off', '1', '2', 'Y', '1,000 off any order', '20250101', '000000', '99991231', '235959', '2', '30', 'demo-client');
INSERT IGNORE INTO FUNC_CPN_INFO (FUNC_KEY, CPN_CD) VALUES ('S0001FCS0001', 'S0001FCS0001001');
INSERT IGNORE INTO FUNC_BRND_INFO (FUNC_KEY, BRND_ID, SEQ_NO, BRND_STAT_CD, MCNT_DIV_CD) VALUES ('S0001FCS0001', 'V0000010001', 1, '1', '1');
INSERT IGNORE INTO FUNC_MCNT_INFO (FUNC_KEY, BRND_ID, MCNT_ID) VALUES ('S0001FCS0001', 'V0000010001', 'V0000010001000001');

-- Demo point programs (made outside these programs) and their rules for the demo brand. DEMOPOINT01: 10% of the amount, whole points
-- (floor), at most 1000 a time and 5 accumulations a card a day, kept 12 months, at least 10 used at once, shops wait 30 s for the
-- customer's stamp. DEMOPOINT02: 1.5 points per 1000 (rounded to 0.1), no expiry, half the amount usable, shops wait 2 s.
INSERT IGNORE INTO POINT_INFO (FUNC_KEY, SVC_CD, POINT_UNQ_KEY, CARD_NO_PREFIX, ACCU_EXPIRE_CD, ACCU_EXPIRE_INFO, ACCU_UNIT, USE_UNIT,
	MIN_USE_POINT, USE_ORDER, AUTH_WAIT_SEC) VALUES
	('S0001FPT0001', 'S0001', 'DEMOPOINT01', '9001', '1', 12, 0, 1, 10, '1', 30),
	('S0001FPT0002', 'S0001', 'DEMOPOINT02', '9002', '0', NULL, 1, 1, 0, '2', 2);
INSERT IGNORE INTO POINT_BRND_INFO (FUNC_KEY, BRND_ID, APPLY_ST_DT, APPLY_EN_DT, DAY_ACCU_LIMIT_YN, DAY_ACCU_LIMIT_CNT, ACCU_MTHD_CD,
	PAY_AMT_UNIT, ACCU_POINT, ACCU_PER, CALC_MTHD_CD, ACCU_LIMIT_POINT, USE_LIMIT_YN, USE_LIMIT_RATE, USE_LIMIT_POINT) VALUES
	('S0001FPT0001', 'V0000010001', '20250101', '99991231', 'Y', 5, '2', NULL, NULL, 10, '1', 1000, 'N', NULL, 0),
	('S0001FPT0002', 'V0000010001', '', '', 'N', NULL, '1', 1000, 1.5, NULL, '2', 0, 'Y', 50, 0);
