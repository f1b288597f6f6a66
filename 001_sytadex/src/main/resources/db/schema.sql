-- 001_sytadex tables (MariaDB); run at every start, so each statement is idempotent.

CREATE TABLE IF NOT EXISTS CLIENT_INFO (
	CLIENT_ID        VARCHAR(50)  NOT NULL PRIMARY KEY,
	SECRET           VARCHAR(100) NOT NULL,
	CLIENT_NM        VARCHAR(100),
	CLIENT_DIV_CD    VARCHAR(1),
	CLIENT_TYP_CD    VARCHAR(2),
	CLIENT_LINK_INFO VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS CLIENT_IP_INFO (
	CLIENT_ID VARCHAR(50) NOT NULL,
	IP        VARCHAR(50) NOT NULL,
	PRIMARY KEY (CLIENT_ID, IP)
);

-- The client each function uses towards the platform's servers.
CREATE TABLE IF NOT EXISTS FUNC_CLIENT_INFO (
	FUNC_CD   VARCHAR(3)  NOT NULL PRIMARY KEY,
	CLIENT_ID VARCHAR(50) NOT NULL
);

-- Conventions for the tables below: dates are 'yyyyMMdd' and times 'HHmmss' (HHmm where noted) strings,
-- *_DT/*_TM columns that record "when this row was written" default to the current date/time, so an
-- INSERT may leave them out. Counts the code computes are INT, counts the code copies from request
-- text (e.g. EXP_DIV_VAL, which it also sets to '') are VARCHAR, since strict mode rejects '' in INT.
-- Lower-case or derived labels the code reads (code, name, *_A, *_R, *_NM of a joined table, SVC_KEY,
-- CUR_DT, CPN_ISU_SUM_CNT, ...) are SELECT aliases or joins, not columns.

-- ---------------------------------------------------------------------------------------------
-- Services, functions, agents
-- ---------------------------------------------------------------------------------------------

-- Platform services and their API keys. gateway (selectSvcKeyInfo, selectClientInfo), joined for SVC_KEY by gateway, marketing-coupon, manager, point.
CREATE TABLE IF NOT EXISTS SVC_INFO (
	SVC_CD    VARCHAR(20)  NOT NULL PRIMARY KEY,
	SVC_KEY   VARCHAR(100),
	CLIENT_ID VARCHAR(50)
);

-- Function codes (FSC, FSR, FRT, FCS, FPT, ...) and the URL the OTP/stamp processing calls. main.selectFuncInfo.
CREATE TABLE IF NOT EXISTS FUNC_CD_INFO (
	FUNC_CD      VARCHAR(20)  NOT NULL PRIMARY KEY,
	FUNC_OTP_URL VARCHAR(500)
);

-- External (partner) services linked to a platform service. main.selectExternalServiceInfo(ByBrand).
CREATE TABLE IF NOT EXISTS EXT_SVC_INFO (
	SVC_CD        VARCHAR(20)  NOT NULL,
	PF_SVC_CD     VARCHAR(20)  NOT NULL,
	BRND_ID       VARCHAR(50),
	PF_FUNC_CD    VARCHAR(20),
	FUNC_OTP_URL  VARCHAR(500),
	STATISTIC_URL VARCHAR(500),
	PRIMARY KEY (SVC_CD, PF_SVC_CD)
);

-- Icon stamps a service enables (a row = enabled) per function and action code. main.selectIconStampInfo.
CREATE TABLE IF NOT EXISTS ICON_STAMP_INFO (
	SVC_CD  VARCHAR(20) NOT NULL,
	FUNC_CD VARCHAR(20) NOT NULL,
	ACT_CD  VARCHAR(20) NOT NULL,
	PRIMARY KEY (SVC_CD, FUNC_CD, ACT_CD)
);

-- Services an agent (first 7 characters of CLIENT_LINK_INFO / merchant ID) may use. common.selectAgentServiceInfo.
CREATE TABLE IF NOT EXISTS AGT_SVC_INFO (
	AGT_ID VARCHAR(20) NOT NULL,
	SVC_CD VARCHAR(20) NOT NULL,
	PRIMARY KEY (AGT_ID, SVC_CD)
);

-- Functions (FUNC_KEY) an agent registered, new keys are the prefix plus a running number.
-- rally-manage (insertAgtFuncInfo, selectRallyNewFuncKey), marketing-coupon-manage (insertAgtFuncInfo, selectFuncKey).
CREATE TABLE IF NOT EXISTS AGT_FUNC_INFO (
	AGT_ID   VARCHAR(20) NOT NULL,
	SVC_CD   VARCHAR(20) NOT NULL,
	FUNC_CD  VARCHAR(20) NOT NULL,
	FUNC_KEY VARCHAR(50) NOT NULL,
	PRIMARY KEY (FUNC_KEY),
	KEY AGT_FUNC_INFO_IX1 (AGT_ID, SVC_CD, FUNC_CD)
);

-- ---------------------------------------------------------------------------------------------
-- Brands, merchants (stores), stamps
-- ---------------------------------------------------------------------------------------------

-- Brands (11-character IDs). card-manage/rally-manage/roulette-manage.selectBrandInfo, gateway.selectBrndInfo, manager.selectBrndInfoByMngUnqKey, joined for BRND_NM.
CREATE TABLE IF NOT EXISTS BRND_INFO (
	BRND_ID      VARCHAR(50)  NOT NULL PRIMARY KEY,
	BRND_NM      VARCHAR(200),
	BRND_IMG_URL VARCHAR(500),
	MNG_UNQ_KEY  VARCHAR(100),
	UNIQUE KEY BRND_INFO_UK1 (MNG_UNQ_KEY)
);

-- Services a brand belongs to. gateway.selectBrndSvcInfo, joined by manager.selectBrndInfoByMngUnqKey, main.selectExternalServiceInfoByBrand.
CREATE TABLE IF NOT EXISTS BRND_SVC_INFO (
	BRND_ID VARCHAR(50) NOT NULL,
	SVC_CD  VARCHAR(20) NOT NULL,
	PRIMARY KEY (BRND_ID, SVC_CD)
);

-- Merchants (17-character IDs: brand ID + running number), with location, contact, the manager account
-- (USER_ID), random-number card key (RNT_NO) and daily random number (DAY_RN).
-- gateway.selectMcntInfo/selectMcntInfoByUnique/selectNewMcntId, card-manage.selectMerchantInfo, main.selectMcntInfo/selectRntMcntList/selectDntMcntInfo,
-- marketing-coupon.selectMcntInfo, manager.selectUserInfoByLinkInfo, joined by every merchant list.
CREATE TABLE IF NOT EXISTS MCNT_INFO (
	MCNT_ID      VARCHAR(50)  NOT NULL PRIMARY KEY,
	BRND_ID      VARCHAR(50),
	SVC_CD       VARCHAR(20),
	MCNT_NM      VARCHAR(200),
	MCNT_UNQ_KEY VARCHAR(100),
	ADDR         VARCHAR(500),
	LATI         DECIMAL(10,7),
	LONGI        DECIMAL(10,7),
	TEL_NO       VARCHAR(50),
	EML_ADR      VARCHAR(200),
	MCNT_IMG_URL VARCHAR(500),
	USER_ID      VARCHAR(100),
	RNT_NO       VARCHAR(50),
	DAY_RN       VARCHAR(20),
	KEY MCNT_INFO_IX1 (BRND_ID),
	KEY MCNT_INFO_IX2 (MCNT_UNQ_KEY),
	KEY MCNT_INFO_IX3 (USER_ID)
);

-- Stamps (terminal stamp numbers) registered to a merchant. main.selectMcntStampInfo/selectStoreStampCount, gateway.selectMcntStampList,
-- point.selectMcntInfoByStamp, marketing-coupon.selectFuncBrndMcntInfoByStamp.
CREATE TABLE IF NOT EXISTS MCNT_STAMP_INFO (
	STAMP_NO     VARCHAR(50) NOT NULL PRIMARY KEY,
	MCNT_ID      VARCHAR(50) NOT NULL,
	STAMP_DIV_CD VARCHAR(20),
	KEY MCNT_STAMP_INFO_IX1 (MCNT_ID)
);

-- Functions (card, rally, roulette, ...) a merchant or brand (MCNT_ID may hold a brand ID) takes part in.
-- roulette-manage.insertMcntFuncInfo (an upsert, run through dao.update), main.selectMcntFuncInfo, card-manage/rally-manage/roulette-manage merchant lists,
-- card.selectStampCardListByMerchant, gateway.selectMerchantStampCardInfo (FUNC_* / BRND_FUNC_*), *ListByMerchant.
CREATE TABLE IF NOT EXISTS MCNT_FUNC_INFO (
	SVC_CD   VARCHAR(20) NOT NULL,
	MCNT_ID  VARCHAR(50) NOT NULL,
	FUNC_CD  VARCHAR(20) NOT NULL,
	FUNC_KEY VARCHAR(50) NOT NULL,
	BRND_ID  VARCHAR(50),
	REG_ID   VARCHAR(100),
	PRIMARY KEY (SVC_CD, MCNT_ID, FUNC_CD, FUNC_KEY),
	KEY MCNT_FUNC_INFO_IX1 (FUNC_KEY)
);

-- Stamps a merchant registered for one function (rally stamps carry their order RALLY_ODR_NO, STAMP_DIV_CD tells accumulate from use stamps).
-- card.selectMcntFuncStampInfo, gateway.selectMerchantStampCount, main.selectStoreFunctionStampCount,
-- rally.selectAccumulateStampCount/selectUseStampCount/selectUseStampInfo, rally-manage.selectMerchantRallyStampList/updateMerchantRallyStampInfo.
CREATE TABLE IF NOT EXISTS MCNT_FUNC_STAMP_INFO (
	SVC_CD       VARCHAR(20) NOT NULL,
	MCNT_ID      VARCHAR(50) NOT NULL,
	FUNC_KEY     VARCHAR(50) NOT NULL,
	STAMP_NO     VARCHAR(50) NOT NULL,
	FUNC_CD      VARCHAR(20),
	RALLY_ODR_NO INT,
	STAMP_DIV_CD VARCHAR(20),
	UPD_DT       VARCHAR(8),
	PRIMARY KEY (SVC_CD, MCNT_ID, FUNC_KEY, STAMP_NO),
	KEY MCNT_FUNC_STAMP_INFO_IX1 (STAMP_NO)
);

-- ---------------------------------------------------------------------------------------------
-- Customers, terms, notifications, downloads
-- ---------------------------------------------------------------------------------------------

-- Customer profile (BIRTH_MONTH and ages are derived from BIRTH_DT). card.selectUserInfoList/Count, rally.selectUserList, customer.selectCustInfoByCondition.
CREATE TABLE IF NOT EXISTS CUST_INFO (
	SVC_CD   VARCHAR(20)  NOT NULL,
	CUST_ID  VARCHAR(100) NOT NULL,
	CUST_NM  VARCHAR(200),
	EML_ADR  VARCHAR(200),
	CTN      VARCHAR(50),
	GENDER   VARCHAR(1),
	BIRTH_DT VARCHAR(8),
	PRIMARY KEY (SVC_CD, CUST_ID)
);

-- A customer's current random-number-card coordinate (insert is an upsert, '' clears it). main.selectCustRntInfo/insertCustRntInfo.
CREATE TABLE IF NOT EXISTS CUST_RNT_INFO (
	SVC_CD            VARCHAR(20)  NOT NULL,
	CUST_ID           VARCHAR(100) NOT NULL,
	RNT_COOR          VARCHAR(20),
	RNT_COOR_REG_DTTM VARCHAR(20),
	PRIMARY KEY (SVC_CD, CUST_ID)
);

-- Terms of a function (TERMS_TYP_CD 10 = mandatory). common.selectFuncTermsList/selectFuncTermsInfo.
CREATE TABLE IF NOT EXISTS FUNC_TERMS_INFO (
	TERMS_NO     INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD       VARCHAR(20)  NOT NULL,
	FUNC_KEY     VARCHAR(50)  NOT NULL,
	TERMS_CD     VARCHAR(20)  NOT NULL,
	TERMS_TYP_CD VARCHAR(20),
	TERMS_TITLE  VARCHAR(500),
	TERMS_TEXT   MEDIUMTEXT,
	KEY FUNC_TERMS_INFO_IX1 (SVC_CD, FUNC_KEY)
);

-- A customer's current agreement per terms code (deleted on retract, insert as upsert). common.insertFuncTermsAgreeHis/selectFuncTermsAgreeHis/deleteFuncTermsAgreeHis, joined by selectFuncTermsList (AGREE_DT).
CREATE TABLE IF NOT EXISTS FUNC_TERMS_AGREE_HIS (
	SVC_CD   VARCHAR(20)  NOT NULL,
	FUNC_KEY VARCHAR(50)  NOT NULL,
	CUST_ID  VARCHAR(100) NOT NULL,
	TERMS_CD VARCHAR(20)  NOT NULL,
	TERMS_NO INT,
	AGREE_YN VARCHAR(1),
	AGREE_DT VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	AGREE_TM VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	PRIMARY KEY (SVC_CD, FUNC_KEY, CUST_ID, TERMS_CD)
);

-- Every agree/retract change. common.insertFuncTermsAgreeModHis/selectFuncTermsAgreeModHis/updateFuncTermsAgreeModHis.
CREATE TABLE IF NOT EXISTS FUNC_TERMS_AGREE_MOD_HIS (
	SEQ_NO     BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD     VARCHAR(20)  NOT NULL,
	FUNC_KEY   VARCHAR(50)  NOT NULL,
	CUST_ID    VARCHAR(100) NOT NULL,
	TERMS_CD   VARCHAR(20)  NOT NULL,
	TERMS_NO   INT,
	AGREE_YN   VARCHAR(1),
	AGREE_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	AGREE_TM   VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	RETRACT_DT VARCHAR(8),
	RETRACT_TM VARCHAR(6),
	KEY FUNC_TERMS_AGREE_MOD_HIS_IX1 (SVC_CD, FUNC_KEY, CUST_ID, TERMS_CD)
);

-- Transaction notifications to forward (service flag hisNoti). common.insertNotiHis.
CREATE TABLE IF NOT EXISTS NOTI_HIS (
	TRX_SEQ_NO VARCHAR(60) NOT NULL PRIMARY KEY,
	SVC_CD     VARCHAR(20),
	TRX_DIV_CD VARCHAR(20),
	TRX_CD     VARCHAR(20),
	DATA_KEY   VARCHAR(1000),
	REG_DT     VARCHAR(8)  DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM     VARCHAR(6)  DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
);

-- E-mail notification settings per agent, service, function and type (TRX_TYP_CD 1 accumulation, 2 OTP),
-- ST_TM/EN_TM/LMT_TM bound the counted window, LMT_CNT the count that triggers a mail.
-- common.selectEmailNotiInfoForAccu/selectEmailNotiInfoForOtp.
CREATE TABLE IF NOT EXISTS EMAIL_NOTI_INFO (
	AGT_ID     VARCHAR(20) NOT NULL,
	SVC_CD     VARCHAR(20) NOT NULL,
	FUNC_CD    VARCHAR(20) NOT NULL,
	TRX_TYP_CD VARCHAR(20) NOT NULL,
	ST_TM      VARCHAR(6),
	EN_TM      VARCHAR(6),
	LMT_TM     VARCHAR(20),
	LMT_CNT    INT         DEFAULT 0,
	PRIMARY KEY (AGT_ID, SVC_CD, FUNC_CD, TRX_TYP_CD)
);

-- E-mail notifications to send. common.insertEmailNotiHis.
CREATE TABLE IF NOT EXISTS EMAIL_NOTI_HIS (
	NOTI_SEQ_NO VARCHAR(60)  NOT NULL PRIMARY KEY,
	AGT_ID      VARCHAR(20),
	SVC_CD      VARCHAR(20),
	FUNC_CD     VARCHAR(20),
	CUST_ID     VARCHAR(100),
	FUNC_KEY    VARCHAR(50),
	CARD_SEQ_NO INT,
	ACCU_SEQ_NO INT,
	TRX_TYP_CD  VARCHAR(20),
	TRX_DIV_CD  VARCHAR(20),
	TRX_TIMES   INT,
	MCNT_ID     VARCHAR(50),
	STAMP_NO    VARCHAR(50),
	MNG_ID      VARCHAR(100),
	REG_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
);

-- File download requests (QUERY_DATA is the bound SQL of the list query), filled in by the file job. common.insertDownloadHis/selectDownloadHisList/Count.
CREATE TABLE IF NOT EXISTS DOWNLOAD_HIS (
	DOWNLOAD_NO   BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DOWNLOAD_ID   VARCHAR(50),
	DOWNLOAD_NM   VARCHAR(200),
	REG_ID        VARCHAR(100),
	SVC_CD        VARCHAR(20),
	FUNC_CD       VARCHAR(20),
	FUNC_KEY      VARCHAR(50),
	FILE_DIV_CD   VARCHAR(20),
	QUERY_DATA    MEDIUMTEXT,
	LANG_CD       VARCHAR(20),
	PROC_STAT_CD  VARCHAR(20),
	DOWNLOAD_CNT  INT          DEFAULT 0,
	DOWNLOAD_URL  VARCHAR(500),
	REG_DT        VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM        VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY DOWNLOAD_HIS_IX1 (SVC_CD, FUNC_CD)
);

-- ---------------------------------------------------------------------------------------------
-- Gateway (links, pages, shares) and manager (tokens, OTP)
-- ---------------------------------------------------------------------------------------------

-- Link pages (PAGE_DIV_CD A/B/W/K/... decides how the link URL is built). gateway.insertLinkInfo/selectLinkInfo/updateLinkInfo/selectLinkCount/selectLinkList.
CREATE TABLE IF NOT EXISTS LINK_INFO (
	PAGE_ID      VARCHAR(50)  NOT NULL PRIMARY KEY,
	SVC_CD       VARCHAR(20),
	PAGE_NM      VARCHAR(200),
	PAGE_DESC    VARCHAR(1000),
	PAGE_DIV_CD  VARCHAR(20),
	PAGE_VIEW_CD VARCHAR(20),
	LANG_CD      VARCHAR(20),
	REGION       VARCHAR(20),
	LINK_URL     VARCHAR(500),
	SHARE_URL    VARCHAR(500),
	MCNT_REQ_YN  VARCHAR(1),
	USER_REQ_YN  VARCHAR(1),
	OP_ST_DT     VARCHAR(8),
	OP_EN_DT     VARCHAR(8),
	AUTH_DIV_CD  VARCHAR(20),
	STAT_CD      VARCHAR(20),
	MCNT_ID      VARCHAR(50),
	REG_DT       VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM       VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY LINK_INFO_IX1 (SVC_CD)
);

-- Generated links (LINK_ID, 64 hex) and their use: session, token, linked function (LINK_FUNC_CD/KEY, OTP_CNT), LINK_DT/LINK_TM is the creation time.
-- gateway.insertLinkHis/selectLinkHis/selectLinkHisLast/updateLinkHis*/updateLinkHisForFunction (also ServiceKitService).
CREATE TABLE IF NOT EXISTS LINK_HIS (
	LINK_ID       VARCHAR(100) NOT NULL PRIMARY KEY,
	SVC_CD        VARCHAR(20),
	PAGE_ID       VARCHAR(50),
	MCNT_ID       VARCHAR(50),
	USER_ID       VARCHAR(100),
	APP_ID        VARCHAR(100),
	RETURN_URL    VARCHAR(1000),
	OPTION_DATAS  TEXT,
	AUTH_KEY      VARCHAR(100),
	LINK_YN       VARCHAR(1),
	STAT_CD       VARCHAR(20),
	LOADING_YN    VARCHAR(1),
	BG_COLOR      VARCHAR(20),
	BG_OPACITY    VARCHAR(20),
	DESC_TEXT     TEXT,
	EICON_YN      VARCHAR(1),
	LANG_CD       VARCHAR(20),
	BG_ANI_YN     VARCHAR(1),
	SESN_ID       VARCHAR(200),
	SESN_TO       BIGINT,
	TOKEN         VARCHAR(500),
	LINK_FUNC_CD  VARCHAR(20),
	LINK_FUNC_KEY TEXT,
	OTP_CNT       INT,
	LINK_DT       VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	LINK_TM       VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY LINK_HIS_IX1 (SVC_CD, PAGE_ID, USER_ID)
);

-- Authentication keys registered for a link page (AUTH_STAT_CD 0 new, 1 used, X deleted). gateway.insertCertLinkAuthHis/selectLinkAuthHis/updateLinkAuthHis/updateLinkAuthHisForDelete/selectCertAplList.
CREATE TABLE IF NOT EXISTS LINK_AUTH_HIS (
	AUTH_SEQ_NO  BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PAGE_ID      VARCHAR(50)  NOT NULL,
	AUTH_KEY     VARCHAR(100) NOT NULL,
	END_DT       VARCHAR(8),
	END_TM       VARCHAR(6),
	AUTH_STAT_CD VARCHAR(20),
	AUTH_DT      VARCHAR(8),
	AUTH_TM      VARCHAR(6),
	REG_DT       VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM       VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY LINK_AUTH_HIS_IX1 (PAGE_ID, AUTH_KEY)
);

-- One-time page tokens (Wali pages). gateway.insertPageTokenHis/selectPageTokenHis.
CREATE TABLE IF NOT EXISTS PAGE_TOKEN_HIS (
	TOKEN_ID VARCHAR(100) NOT NULL PRIMARY KEY,
	REG_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM   VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
);

-- Shared stamp card page IDs (8 hex, STAT_CD 1 open, 2 expired by time). gateway.insertCustStampCardShareInfo/selectCustStampCardShareInfo(ByTime)/updateCustStampCardShareInfo.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_SHARE_INFO (
	SHARE_ID VARCHAR(20)  NOT NULL PRIMARY KEY,
	SVC_CD   VARCHAR(20),
	CUST_ID  VARCHAR(100),
	FUNC_KEY VARCHAR(50),
	STAT_CD  VARCHAR(20),
	REG_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM   VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
);

-- Manager session tokens (DIV_CD S = stamp login), UPD_DT/UPD_TM is the last use, checked against INTV minutes.
-- manager.insertTokenHis/selectTokenHis/updateTokenHis/deleteTokenHis.
CREATE TABLE IF NOT EXISTS TOKEN_HIS (
	TOKEN_ID VARCHAR(50)  NOT NULL PRIMARY KEY,
	ID       VARCHAR(100) NOT NULL,
	MCNT_ID  VARCHAR(50),
	DIV_CD   VARCHAR(20),
	REG_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM   VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	UPD_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	UPD_TM   VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY TOKEN_HIS_IX1 (ID)
);

-- OTP / stamp / random-number issues to process at a merchant (OTP 'SN', 'RN', 'DR' mark non-OTP records, STAT_CD 0 new, 1 used, 9 error),
-- ISU_DT/ISU_TM is checked against INTV minutes. main.insertOtpIsuInfo/selectOtpIsuInfo/selectOtpIsuListByOtp/updateOtpIsuInfo/updateOtpIsuInfoForMerchant.
CREATE TABLE IF NOT EXISTS OTP_ISU_INFO (
	ISU_SEQ_NO VARCHAR(40)   NOT NULL PRIMARY KEY,
	SVC_CD     VARCHAR(20),
	FUNC_CD    VARCHAR(20),
	OTP        VARCHAR(20),
	APRV_DATA  VARCHAR(2000),
	ISU_DIV_CD VARCHAR(20),
	CNT_YN     VARCHAR(1),
	HT         VARCHAR(500),
	H2         VARCHAR(500),
	STAT_CD    VARCHAR(20)   DEFAULT '0',
	MCNT_ID    VARCHAR(50),
	MCNT_NM    VARCHAR(200),
	MNG_ID     VARCHAR(100),
	ISU_DT     VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISU_TM     VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY OTP_ISU_INFO_IX1 (OTP)
);

-- ---------------------------------------------------------------------------------------------
-- Coupons (shared by stamp card, rally, roulette and marketing coupon)
-- ---------------------------------------------------------------------------------------------

-- Coupon definitions (ISU_SEQ = position/order, CPN_DIV_CD CPI = privacy-benefit coupon, CPN_USE_YN N = retired). CPN_CD is unique
-- on its own because card-manage.insertCpnInfo sets no FUNC_KEY (the card links coupons through STAMP_CARD_CPN_ISU_INFO), codes are drawn by card-manage/marketing-coupon-manage.selectCpnCd, rally-manage.selectNewCouponCode.
-- card-manage.insertCpnInfo/updateCpnInfo/updateCpnInfoForUseYn, marketing-coupon-manage.insertCpnInfo/updateCpnInfo/updateCpnInfo2,
-- rally-manage.insertCouponInfo/updateCpnInfo/deleteCouponInfo, roulette-manage.updateCpnInfo, joined by every coupon list.
CREATE TABLE IF NOT EXISTS CPN_INFO (
	CPN_CD              VARCHAR(50)  NOT NULL PRIMARY KEY,
	FUNC_KEY            VARCHAR(50),
	FUNC_CD             VARCHAR(20),
	ISU_SEQ             INT,
	CPN_NM              VARCHAR(200),
	CPN_TYP_CD          VARCHAR(20),
	CPN_DIV_CD          VARCHAR(20),
	CPN_USE_YN          VARCHAR(1)   DEFAULT 'Y',
	CPN_DESC            TEXT,
	CPN_IMG_URL         VARCHAR(500),
	CPN_IMG_DTL_URL     VARCHAR(500),
	CPN_ON_IMG_URL      VARCHAR(500),
	CPN_OFF_IMG_URL     VARCHAR(500),
	ISU_ST_DT           VARCHAR(8),
	ISU_ST_TM           VARCHAR(6),
	ISU_EN_DT           VARCHAR(8),
	ISU_EN_TM           VARCHAR(6),
	EXP_DAY_CALC_DIV_CD VARCHAR(20),
	EXP_DAY_CALC_VAL    VARCHAR(20),
	DSN_EXP_DT          VARCHAR(8),
	DSN_EXP_TM          VARCHAR(6),
	REG_ID              VARCHAR(100),
	KEY CPN_INFO_IX1 (FUNC_KEY)
);

-- ---------------------------------------------------------------------------------------------
-- Stamp card (FSC)
-- ---------------------------------------------------------------------------------------------

-- Stamp card registration requests (STAT_CD 1 requested, 2 made, FUNC_KEY/SHORT_URL are filled when the card is made, REJ_RSN on rejection).
-- card-manage.insertStampCardReqInfo/updateStampCardReqInfo/selectStampCardReqInfo(ByFuncKey)/selectStampCardReqList.
CREATE TABLE IF NOT EXISTS STAMP_CARD_REQ_INFO (
	REQ_NO                 VARCHAR(40)  NOT NULL PRIMARY KEY,
	SVC_CD                 VARCHAR(20)  NOT NULL,
	STAT_CD                VARCHAR(20),
	FUNC_KEY               VARCHAR(50),
	BRND_ID                VARCHAR(50),
	MCNT_ID                VARCHAR(50),
	INTEG_OP_YN            VARCHAR(1),
	CARD_NM                VARCHAR(200),
	CARD_IMG_URL           VARCHAR(500),
	EXP_DIV_CD             VARCHAR(20),
	EXP_DIV_VAL            VARCHAR(20),
	DSN_EXP_DT             VARCHAR(8),
	DSN_EXP_TM             VARCHAR(6),
	EXPS_YN                VARCHAR(1),
	STAMP_ALL_CNT          INT,
	BENEFIT_INFO           TEXT,
	STAMP_BG_IMG_URL       VARCHAR(500),
	STAMP_BG_IMG_FILTER    VARCHAR(200),
	STAMP_ACCU_ON_IMG_URL  VARCHAR(500),
	STAMP_ACCU_OFF_IMG_URL VARCHAR(500),
	DAY_ACCU_LMT_YN        VARCHAR(1),
	DAY_ACCU_PSB_CNT       INT,
	MAX_STAMP_INIT_YN      VARCHAR(1),
	EXCPT_MCNT_CTNT        TEXT,
	CPI_YN                 VARCHAR(1),
	CPI_CD                 VARCHAR(500),
	CPI_BENEFIT_CD         VARCHAR(20),
	CPI_ACCU_CNT           VARCHAR(20),
	CPI_DATA               TEXT,
	ACCU_EXP_DIV_CD        VARCHAR(20),
	ACCU_EXP_DIV_VAL       VARCHAR(20),
	ACCU_DSN_EXP_DT        VARCHAR(8),
	PAGE_LINK_URL          VARCHAR(500),
	REQ_EMAIL              VARCHAR(200),
	REQ_TEL                VARCHAR(50),
	REQ_STORE_CNT          VARCHAR(20),
	REQ_ID                 VARCHAR(100),
	TMPL_NO                VARCHAR(50),
	DELIV_POST_NO          VARCHAR(20),
	DELIV_ADDRESS          VARCHAR(500),
	MD_DIV_CD              VARCHAR(20),
	MD_INFO                VARCHAR(1000),
	SHORT_URL              VARCHAR(500),
	REJ_RSN                VARCHAR(1000),
	REG_DT                 VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM                 VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY STAMP_CARD_REQ_INFO_IX1 (SVC_CD, BRND_ID),
	KEY STAMP_CARD_REQ_INFO_IX2 (FUNC_KEY)
);

-- Coupons of a stamp card request (ISU_SEQ = position, 0 with CPN_DIV_CD CPI for the privacy-benefit coupon).
-- card-manage.insertStampCardCpnReqInfo/deleteStampCardCpnReqInfo/selectStampCardCpnReqList/selectStampCardCpnReqListByCPI.
CREATE TABLE IF NOT EXISTS STAMP_CARD_CPN_REQ_INFO (
	SEQ_NO              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	REQ_NO              VARCHAR(40)  NOT NULL,
	ISU_SEQ             INT,
	CPN_NM              VARCHAR(200),
	CPN_TYP_CD          VARCHAR(20),
	CPN_DIV_CD          VARCHAR(20),
	CPN_USE_YN          VARCHAR(1),
	CPN_DESC            TEXT,
	CPN_IMG_URL         VARCHAR(500),
	CPN_IMG_DTL_URL     VARCHAR(500),
	CPN_ON_IMG_URL      VARCHAR(500),
	CPN_OFF_IMG_URL     VARCHAR(500),
	ISU_ST_DT           VARCHAR(8),
	ISU_ST_TM           VARCHAR(6),
	ISU_EN_DT           VARCHAR(8),
	ISU_EN_TM           VARCHAR(6),
	EXP_DAY_CALC_DIV_CD VARCHAR(20),
	EXP_DAY_CALC_VAL    VARCHAR(20),
	DSN_EXP_DT          VARCHAR(8),
	DSN_EXP_TM          VARCHAR(6),
	REG_ID              VARCHAR(100),
	KEY STAMP_CARD_CPN_REQ_INFO_IX1 (REQ_NO)
);

-- Stamp numbers requested for a merchant card (card type 2, stamp manage type 1).
-- card-manage.insertStampCardStampReqInfo/deleteStampCardStampReqInfo/selectStampCardStampReqList (by the request's MCNT_ID and SVC_CD).
CREATE TABLE IF NOT EXISTS STAMP_CARD_STAMP_REQ_INFO (
	REQ_NO       VARCHAR(40) NOT NULL,
	STAMP_NO     VARCHAR(50) NOT NULL,
	STAMP_DIV_CD VARCHAR(20),
	PRIMARY KEY (REQ_NO, STAMP_NO)
);

-- Stamp cards (FUNC_KEY): design, validity (EXP_DIV_CD 0 none, 1 fixed DSN_EXP_DT+DSN_EXP_TM (HHmm, coupons use HHmmss), 2/3 months/days from creation,
-- 4/5 months/days from last accumulation), limits, coupon and card-number options, plus the request fields kept on the card (modify updates them).
-- card.selectStampCardInfo/selectStampCardList/selectStampCardAllList/selectStampCardListByMerchant, card-manage.selectStampCardInfo(ByUniqueKey)/updateStampCardInfo,
-- gateway.selectStampCardList, joined by the customer card statements.
CREATE TABLE IF NOT EXISTS STAMP_CARD_INFO (
	FUNC_KEY               VARCHAR(50)  NOT NULL PRIMARY KEY,
	SVC_CD                 VARCHAR(20)  NOT NULL,
	CARD_NM                VARCHAR(200),
	CARD_IMG_URL           VARCHAR(500),
	CARD_DIV_CD            VARCHAR(20)  DEFAULT '1',
	CARD_USE_YN            VARCHAR(1)   DEFAULT 'Y',
	CARD_UNQ_KEY           VARCHAR(100),
	SAMPLE_URL             VARCHAR(100),
	BRND_ID                VARCHAR(50),
	MCNT_ID                VARCHAR(50),
	INTEG_OP_YN            VARCHAR(1),
	EXPS_YN                VARCHAR(1)   DEFAULT 'Y',
	DISP_YN                VARCHAR(1)   DEFAULT 'Y',
	EXP_DIV_CD             VARCHAR(20)  DEFAULT '0',
	EXP_DIV_VAL            VARCHAR(20),
	DSN_EXP_DT             VARCHAR(8),
	DSN_EXP_TM             VARCHAR(6),
	STAMP_ALL_CNT          INT,
	BENEFIT_INFO           TEXT,
	STAMP_BG_IMG_URL       VARCHAR(500),
	STAMP_BG_IMG_FILTER    VARCHAR(200),
	STAMP_ACCU_ON_IMG_URL  VARCHAR(500),
	STAMP_ACCU_OFF_IMG_URL VARCHAR(500),
	DAY_ACCU_LMT_YN        VARCHAR(1),
	DAY_ACCU_PSB_CNT       INT,
	MAX_STAMP_INIT_YN      VARCHAR(1),
	EXCPT_MCNT_CTNT        TEXT,
	CPN_AUTO_ISU_YN        VARCHAR(1)   DEFAULT 'Y',
	FRST_ADD_ACCU_CNT      INT          DEFAULT 0,
	NEW_ADD_ACCU_CNT       INT          DEFAULT 0,
	CARD_NO_GEN_YN         VARCHAR(1)   DEFAULT 'N',
	CPI_YN                 VARCHAR(1),
	CPI_CD                 VARCHAR(500),
	CPI_BENEFIT_CD         VARCHAR(20),
	CPI_ACCU_CNT           VARCHAR(20),
	CPI_DATA               TEXT,
	ACCU_EXP_DIV_CD        VARCHAR(20),
	ACCU_EXP_DIV_VAL       VARCHAR(20),
	ACCU_DSN_EXP_DT        VARCHAR(8),
	REQ_EMAIL              VARCHAR(200),
	REQ_TEL                VARCHAR(50),
	REQ_STORE_CNT          VARCHAR(20),
	REQ_ID                 VARCHAR(100),
	TMPL_NO                VARCHAR(50),
	DELIV_POST_NO          VARCHAR(20),
	DELIV_ADDRESS          VARCHAR(500),
	REG_ID                 VARCHAR(100),
	REG_DT                 VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM                 VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY STAMP_CARD_INFO_IX1 (SVC_CD),
	KEY STAMP_CARD_INFO_IX2 (CARD_UNQ_KEY),
	KEY STAMP_CARD_INFO_IX3 (SAMPLE_URL)
);

-- Sections of a section card (CARD_DIV_CD 2): stamp positions SEC_ST_POS..SEC_EN_POS. card.selectStampCardSecInfo.
CREATE TABLE IF NOT EXISTS STAMP_CARD_SEC_INFO (
	FUNC_KEY   VARCHAR(50) NOT NULL,
	SEC_SEQ_NO INT         NOT NULL,
	SEC_ST_POS INT,
	SEC_EN_POS INT,
	PRIMARY KEY (FUNC_KEY, SEC_SEQ_NO)
);

-- Coupons a stamp card issues at STAMP_PUB_CNT stamps (0 = welcome/CPI coupon), with issue and redeem limits and counts.
-- card.selectStampCardCpnIsuList/selectStampCardCpnIsuInfo/selectStampCardWelcomCpnIsuList/selectCpnInfoByCpi,
-- card-manage.insertStampCpnIsuInfo/deleteStampCpnIsuInfo/selectStampCardCpnList(ByCPI), joined by card.selectCustStampCardCpnIsuHisList.
CREATE TABLE IF NOT EXISTS STAMP_CARD_CPN_ISU_INFO (
	FUNC_KEY            VARCHAR(50)  NOT NULL,
	STAMP_PUB_CNT       INT          NOT NULL,
	CPN_CD              VARCHAR(50)  NOT NULL,
	LIMIT_USE_YN        VARCHAR(1)   DEFAULT 'N',
	LIMIT_CNT           INT          DEFAULT 0,
	ISU_CNT             INT          DEFAULT 0,
	SOLDOUT_IMG_URL     VARCHAR(500),
	REDEEM_LIMIT_USE_YN VARCHAR(1)   DEFAULT 'N',
	REDEEM_LIMIT_CNT    INT          DEFAULT 0,
	REDEEM_CNT          INT          DEFAULT 0,
	REDEEMOUT_IMG_URL   VARCHAR(500),
	PRIMARY KEY (FUNC_KEY, STAMP_PUB_CNT, CPN_CD),
	KEY STAMP_CARD_CPN_ISU_INFO_IX1 (CPN_CD)
);

-- A customer's stamp cards (CARD_SEQ_NO 1, 2, ... per card, CARD_STAT_CD 1 in use, 8 discarded, 9 deleted) and counters
-- (STAMP_ACCU_CNT on the current issue, ALL_CARD_ISU_CNT = issue number). card.insertCustStampCardInfo/selectCustStampCardInfo(MaxSeq)/selectCustStampCardList/
-- updateCustStampCardInfo*, card.selectUserInfoList/Count, rally/roulette cust lists (UNION), gateway.selectMerchantStampCardInfo, customer.selectCustInfoByCondition.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_INFO (
	SVC_CD             VARCHAR(20)  NOT NULL,
	CUST_ID            VARCHAR(100) NOT NULL,
	FUNC_KEY           VARCHAR(50)  NOT NULL,
	CARD_SEQ_NO        INT          NOT NULL,
	CARD_STAT_CD       VARCHAR(20)  DEFAULT '1',
	STAMP_ACCU_CNT     INT          DEFAULT 0,
	ALL_STAMP_ACCU_CNT INT          DEFAULT 0,
	ALL_STAMP_CNCL_CNT INT          DEFAULT 0,
	ALL_CARD_ISU_CNT   INT          DEFAULT 1,
	NOTI_YN            VARCHAR(1)   DEFAULT 'Y',
	CPI_YN             VARCHAR(1)   DEFAULT 'N',
	CPI_DATA           TEXT,
	CREAT_DT           VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CREAT_TM           VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	FRST_ACCU_DT       VARCHAR(8),
	FRST_ACCU_TM       VARCHAR(6),
	LST_ACCU_DT        VARCHAR(8),
	LST_ACCU_TM        VARCHAR(6),
	PRIMARY KEY (SVC_CD, CUST_ID, FUNC_KEY, CARD_SEQ_NO),
	KEY CUST_STAMP_CARD_INFO_IX1 (FUNC_KEY)
);

-- Card numbers given to a customer's first card (CARD_NO_GEN_YN Y). card.insertCustStampCardNoInfo/selectCustStampCardNoInfoByMaxCardNo/selectCustStampCardNoInfoByCustId.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_NO_INFO (
	SVC_CD   VARCHAR(20)  NOT NULL,
	CARD_NO  VARCHAR(20)  NOT NULL,
	CUST_ID  VARCHAR(100) NOT NULL,
	FUNC_KEY VARCHAR(50)  NOT NULL,
	PRIMARY KEY (SVC_CD, CARD_NO),
	KEY CUST_STAMP_CARD_NO_INFO_IX1 (SVC_CD, CUST_ID, FUNC_KEY)
);

-- Stamps on a customer's card: ACCU_SEQ_NO is the absolute stamp position (normal cards: next number, set back into the params by the insert,
-- section cards: given by the code). ACCU_DIV_CD 1 stamp, 5 bonus, 6 transferred, TEMP_ACCU_YN Y = temporary accumulation, whose CUST_ID is
-- the temporary accumulation number (card.selectTempAccuHisCount). card.insertCustStampCardAccuHis(ForSection)/deleteCustStampCardAccuHis/
-- selectCustStampCardAccuHis*/selectTodayCustStampCardAccuHis/selectCustStampCardAccuMcntHis, common.selectEmailStampCardAccuCount, card.statistics.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_ACCU_HIS (
	SVC_CD       VARCHAR(20)  NOT NULL,
	CUST_ID      VARCHAR(100) NOT NULL,
	FUNC_KEY     VARCHAR(50)  NOT NULL,
	CARD_SEQ_NO  INT          NOT NULL,
	ACCU_SEQ_NO  INT          NOT NULL,
	CARD_ISU_NO  INT,
	ACCU_MCNT_ID VARCHAR(50),
	ACCU_DIV_CD  VARCHAR(20),
	CPN_ISU_YN   VARCHAR(1),
	TEMP_ACCU_YN VARCHAR(1)   DEFAULT 'N',
	STAMP_NO     VARCHAR(100),
	ACCU_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ACCU_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	PRIMARY KEY (SVC_CD, CUST_ID, FUNC_KEY, CARD_SEQ_NO, ACCU_SEQ_NO),
	KEY CUST_STAMP_CARD_ACCU_HIS_IX1 (ACCU_MCNT_ID, ACCU_DT),
	KEY CUST_STAMP_CARD_ACCU_HIS_IX2 (FUNC_KEY, CUST_ID)
);

-- Cancelled stamps (CNCL_DIV_CD 3 = moved to another customer), CNCL_SEQ_NO is read back after the insert.
-- card.insertCustStampCardCnclHis/selectCustStampCardCnclAllHis.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_CNCL_HIS (
	CNCL_SEQ_NO  BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD       VARCHAR(20)  NOT NULL,
	CUST_ID      VARCHAR(100) NOT NULL,
	FUNC_KEY     VARCHAR(50)  NOT NULL,
	CARD_SEQ_NO  INT,
	ACCU_SEQ_NO  INT,
	CNCL_MCNT_ID VARCHAR(50),
	CNCL_DIV_CD  VARCHAR(20),
	STAMP_NO     VARCHAR(100),
	CNCL_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CNCL_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_CARD_CNCL_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY)
);

-- Expired (discarded) stamps, EXP_SEQ_NO is read back after the insert. card.insertCustStampCardExpHis/selectCustStampCardExpAllHis.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_EXP_HIS (
	EXP_SEQ_NO  BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD      VARCHAR(20)  NOT NULL,
	CUST_ID     VARCHAR(100) NOT NULL,
	FUNC_KEY    VARCHAR(50)  NOT NULL,
	CARD_SEQ_NO INT,
	ACCU_SEQ_NO INT,
	EXP_MCNT_ID VARCHAR(50),
	EXP_REQ_ID  VARCHAR(100),
	STAMP_NO    VARCHAR(100),
	EXP_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	EXP_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_CARD_EXP_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY)
);

-- Coupons issued from a customer's card: ACCU_SEQ_NO is the stamp position (0 welcome/CPI, -1 transferred in), USE_CNT the stamps spent,
-- one CPN_ISU_NO may cover several coupons of one stamp, so rows have their own SEQ_NO. CPN_ISU_SUM_CNT = SUM(USE_CNT).
-- card.insertCustStampCardCpnIsuHis/deleteCustStampCardCpnIsuHis/selectCustStampCardCpnIsuHis(ByCpnIsuNo)/selectCustStampCardCpnIsuHisList/selectStampCardCpnIsuHis (also CommonService).
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_CPN_ISU_HIS (
	SEQ_NO      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD      VARCHAR(20)  NOT NULL,
	CUST_ID     VARCHAR(100) NOT NULL,
	FUNC_KEY    VARCHAR(50)  NOT NULL,
	CARD_SEQ_NO INT,
	ACCU_SEQ_NO INT,
	CPN_ISU_NO  VARCHAR(50)  NOT NULL,
	USE_CNT     INT          DEFAULT 0,
	REG_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_CARD_CPN_ISU_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY, CARD_SEQ_NO, ACCU_SEQ_NO),
	KEY CUST_STAMP_CARD_CPN_ISU_HIS_IX2 (CPN_ISU_NO)
);

-- Stamp (TRSF_DIV_CD 1, ACCU_INFO = '^'-joined positions) and coupon (2, CPN_ISU_NO = joined issue numbers) transfers between customers, OPEN_YN = seen by the receiver.
-- card.insertCustStampCardTransferHis/selectCustStampCardTransferHis/selectCustStampCardAccuHisTrsfHis/updateCustStampCardTrsfHisForOpenYn.
CREATE TABLE IF NOT EXISTS CUST_STAMP_CARD_TRSF_HIS (
	SEQ_NO       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD       VARCHAR(20)  NOT NULL,
	FROM_CUST_ID VARCHAR(100),
	TO_CUST_ID   VARCHAR(100),
	TRSF_DIV_CD  VARCHAR(20),
	TRSF_CNT     INT,
	FUNC_KEY     VARCHAR(50),
	ACCU_INFO    TEXT,
	CPN_ISU_NO   TEXT,
	OPEN_YN      VARCHAR(1)   DEFAULT 'N',
	PROC_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	PROC_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_CARD_TRSF_HIS_IX1 (SVC_CD, FROM_CUST_ID),
	KEY CUST_STAMP_CARD_TRSF_HIS_IX2 (SVC_CD, TO_CUST_ID)
);

-- ---------------------------------------------------------------------------------------------
-- Stamp rally (FSR)
-- ---------------------------------------------------------------------------------------------

-- Stamp rally registration requests. rally-manage.insertStampRallyReqInfo/updateStampRallyReqInfo/selectStampRallyReqInfo(ByFuncKey)/selectStampRallyReqList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_REQ_INFO (
	REQ_NO                 VARCHAR(40)  NOT NULL PRIMARY KEY,
	SVC_CD                 VARCHAR(20)  NOT NULL,
	STAT_CD                VARCHAR(20),
	FUNC_KEY               VARCHAR(50),
	BRND_ID                VARCHAR(50),
	RALLY_NM               VARCHAR(200),
	RALLY_IMG_URL          VARCHAR(500),
	RALLY_DESC             TEXT,
	EXP_DIV_CD             VARCHAR(20),
	EXP_DIV_VAL            VARCHAR(20),
	DSN_EXP_DT             VARCHAR(8),
	DSN_EXP_TM             VARCHAR(6),
	STAMP_ALL_CNT          INT,
	BENEFIT_INFO           TEXT,
	STAMP_BG_IMG_URL       VARCHAR(500),
	STAMP_BG_IMG_FILTER    VARCHAR(200),
	STAMP_BG_DIM_YN        VARCHAR(1),
	STAMP_BG_HEAD_YN       VARCHAR(1),
	STAMP_ACCU_ON_IMG_URL  VARCHAR(500),
	STAMP_ACCU_OFF_IMG_URL VARCHAR(500),
	ALL_JOIN_LMT_YN        VARCHAR(1),
	ALL_JOIN_PSB_CNT       INT,
	DAY_JOIN_LMT_YN        VARCHAR(1),
	DAY_JOIN_PSB_CNT       INT,
	DAY_ACCU_LMT_YN        VARCHAR(1),
	DAY_ACCU_PSB_CNT       INT,
	ACCU_ODR_CMPS_YN       VARCHAR(1),
	MCNT_DAY_ACCU_LMT_YN   VARCHAR(1),
	MCNT_DAY_ACCU_PSB_CNT  INT,
	CPN_DISP_TYP_CD        VARCHAR(20),
	PAGE_LINK_URL          VARCHAR(500),
	REQ_EMAIL              VARCHAR(200),
	REQ_TEL                VARCHAR(50),
	REQ_ID                 VARCHAR(100),
	REQ_STAMP_CNT          INT,
	TMPL_NO                VARCHAR(50),
	DELIV_POST_NO          VARCHAR(20),
	DELIV_ADDRESS          VARCHAR(500),
	REJ_RSN                VARCHAR(1000),
	REG_DT                 VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM                 VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY STAMP_RALLY_REQ_INFO_IX1 (SVC_CD, BRND_ID),
	KEY STAMP_RALLY_REQ_INFO_IX2 (FUNC_KEY)
);

-- Orders (stages) of a rally request. rally-manage.insertStampRallyOrderReqInfo/deleteStampRallyOrderReqInfo/selectStampRallyOrderReqList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_ODR_REQ_INFO (
	REQ_NO            VARCHAR(40)  NOT NULL,
	RALLY_ODR_NO      INT          NOT NULL,
	RALLY_ORR_NO_DESC VARCHAR(500),
	PRIMARY KEY (REQ_NO, RALLY_ODR_NO)
);

-- Coupons of a rally request order. rally-manage.insertStampRallyOrderCpnReqInfo/deleteStampRallyOrderCpnReqInfo/selectStampRallyOrderCpnReqList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_ODR_CPN_REQ_INFO (
	REQ_NO              VARCHAR(40)  NOT NULL,
	RALLY_ODR_NO        INT          NOT NULL,
	SEQ_NO              INT          NOT NULL,
	CPN_NM              VARCHAR(200),
	CPN_TYP_CD          VARCHAR(20),
	CPN_DIV_CD          VARCHAR(20),
	CPN_USE_YN          VARCHAR(1),
	CPN_DESC            TEXT,
	CPN_IMG_URL         VARCHAR(500),
	CPN_IMG_DTL_URL     VARCHAR(500),
	CPN_ON_IMG_URL      VARCHAR(500),
	CPN_OFF_IMG_URL     VARCHAR(500),
	ISU_ST_DT           VARCHAR(8),
	ISU_ST_TM           VARCHAR(6),
	ISU_EN_DT           VARCHAR(8),
	ISU_EN_TM           VARCHAR(6),
	EXP_DAY_CALC_DIV_CD VARCHAR(20),
	EXP_DAY_CALC_VAL    VARCHAR(20),
	DSN_EXP_DT          VARCHAR(8),
	DSN_EXP_TM          VARCHAR(6),
	PRIMARY KEY (REQ_NO, RALLY_ODR_NO, SEQ_NO)
);

-- Stamp-count coupons of a rally request (ISU_SEQ = stamps needed). rally-manage.insertStampRallyCpnReqInfo/deleteStampRallyCpnReqInfo/selectStampRallyCpnReqList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_CPN_REQ_INFO (
	REQ_NO              VARCHAR(40)  NOT NULL,
	SEQ_NO              INT          NOT NULL,
	ISU_SEQ             INT,
	CPN_NM              VARCHAR(200),
	CPN_TYP_CD          VARCHAR(20),
	CPN_DIV_CD          VARCHAR(20),
	CPN_USE_YN          VARCHAR(1),
	CPN_DESC            TEXT,
	CPN_IMG_URL         VARCHAR(500),
	CPN_IMG_DTL_URL     VARCHAR(500),
	CPN_ON_IMG_URL      VARCHAR(500),
	CPN_OFF_IMG_URL     VARCHAR(500),
	ISU_ST_DT           VARCHAR(8),
	ISU_ST_TM           VARCHAR(6),
	ISU_EN_DT           VARCHAR(8),
	ISU_EN_TM           VARCHAR(6),
	EXP_DAY_CALC_DIV_CD VARCHAR(20),
	EXP_DAY_CALC_VAL    VARCHAR(20),
	DSN_EXP_DT          VARCHAR(8),
	DSN_EXP_TM          VARCHAR(6),
	PRIMARY KEY (REQ_NO, SEQ_NO)
);

-- Stamp rallies (FUNC_KEY): design, validity (as STAMP_CARD_INFO), join/accumulation limits, order rule (ACCU_ODR_CMPS_YN).
-- rally-manage.insertRallyInfo/updateStampRallyInfo/selectStampRallyInfo(ByUniqueKey)/selectMerchantStampRallyList, rally.selectStampRallyInfo/selectStampRallyListByMerchant,
-- gateway.selectStampRallyList, joined by the customer rally statements.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_INFO (
	FUNC_KEY               VARCHAR(50)  NOT NULL PRIMARY KEY,
	SVC_CD                 VARCHAR(20)  NOT NULL,
	RALLY_NM               VARCHAR(200),
	RALLY_IMG_URL          VARCHAR(500),
	RALLY_UNQ_KEY          VARCHAR(100),
	SAMPLE_URL             VARCHAR(100),
	RALLY_USE_YN           VARCHAR(1)   DEFAULT 'Y',
	EXPS_YN                VARCHAR(1)   DEFAULT 'Y',
	EXP_DIV_CD             VARCHAR(20)  DEFAULT '0',
	EXP_DIV_VAL            VARCHAR(20),
	DSN_EXP_DT             VARCHAR(8),
	DSN_EXP_TM             VARCHAR(6),
	STAMP_ALL_CNT          INT,
	BENEFIT_INFO           TEXT,
	STAMP_BG_IMG_URL       VARCHAR(500),
	STAMP_BG_IMG_FILTER    VARCHAR(200),
	STAMP_ACCU_ON_IMG_URL  VARCHAR(500),
	STAMP_ACCU_OFF_IMG_URL VARCHAR(500),
	ALL_JOIN_LMT_YN        VARCHAR(1),
	ALL_JOIN_PSB_CNT       INT,
	DAY_JOIN_LMT_YN        VARCHAR(1),
	DAY_JOIN_PSB_CNT       INT,
	DAY_ACCU_LMT_YN        VARCHAR(1),
	DAY_ACCU_PSB_CNT       INT,
	ACCU_ODR_CMPS_YN       VARCHAR(1),
	MCNT_DAY_ACCU_LMT_YN   VARCHAR(1),
	MCNT_DAY_ACCU_PSB_CNT  INT,
	EXCPT_MCNT_CTNT        TEXT,
	REG_ID                 VARCHAR(100),
	REG_DT                 VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM                 VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY STAMP_RALLY_INFO_IX1 (SVC_CD),
	KEY STAMP_RALLY_INFO_IX2 (RALLY_UNQ_KEY),
	KEY STAMP_RALLY_INFO_IX3 (SAMPLE_URL)
);

-- Orders (stages) of a rally. rally-manage.insertRallyAccuOdrInfo/selectStampRallyOrderList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_ODR_INFO (
	FUNC_KEY          VARCHAR(50)  NOT NULL,
	RALLY_ODR_NO      INT          NOT NULL,
	SVC_CD            VARCHAR(20),
	RALLY_ORR_NO_DESC VARCHAR(500),
	PRIMARY KEY (FUNC_KEY, RALLY_ODR_NO)
);

-- Merchants of a rally order, with their stamp image (adding an existing one must not fail: insert ignore). rally-manage.insertStampRallyOrderMerchantInfo/deleteStampRallyOrderMerchantInfo/selectStampRallyOrderMerchantList/
-- selectStampRallyMerchantList, rally.selectStampRallyAccuMcntList, joined by rally.selectCustStampRallyAccuHis.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_ODR_MCNT_INFO (
	FUNC_KEY              VARCHAR(50)  NOT NULL,
	RALLY_ODR_NO          INT          NOT NULL,
	MCNT_ID               VARCHAR(50)  NOT NULL,
	SVC_CD                VARCHAR(20),
	STAMP_ACCU_ON_IMG_URL VARCHAR(500),
	PRIMARY KEY (FUNC_KEY, RALLY_ODR_NO, MCNT_ID),
	KEY STAMP_RALLY_ODR_MCNT_INFO_IX1 (MCNT_ID)
);

-- Coupon issued when a rally order is completed. rally-manage.insertRallyAccuOdrCpnInfo/deleteRallyOrderCpnInfo/selectStampRallyOrderCpnList,
-- rally.selectStampRallyAccuOdrCpnInfo/selectStampRallyAccuOdrCpnList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_ODR_CPN_INFO (
	FUNC_KEY     VARCHAR(50) NOT NULL,
	RALLY_ODR_NO INT         NOT NULL,
	CPN_CD       VARCHAR(50) NOT NULL,
	SVC_CD       VARCHAR(20),
	PRIMARY KEY (FUNC_KEY, RALLY_ODR_NO, CPN_CD)
);

-- Coupons a rally issues at STAMP_PUB_CNT stamps. rally-manage.insertRallyCpnInfo/deleteRallyCpnInfo/selectStampRallyCpnList, rally.selectStampRallyCpnIsuList.
CREATE TABLE IF NOT EXISTS STAMP_RALLY_CPN_ISU_INFO (
	FUNC_KEY      VARCHAR(50) NOT NULL,
	STAMP_PUB_CNT INT         NOT NULL,
	CPN_CD        VARCHAR(50) NOT NULL,
	SVC_CD        VARCHAR(20),
	PRIMARY KEY (FUNC_KEY, STAMP_PUB_CNT, CPN_CD)
);

-- A customer's rally (ALL_RALLY_ISU_CNT = current round). rally.insertCustStampRallyInfo/selectCustStampRallyInfo/selectCustStampRallyList/
-- updateCustStampRallyInfoForAccu/ForCncl/ForInit/deleteCustStampRallyInfo, rally.selectUserList.
CREATE TABLE IF NOT EXISTS CUST_STAMP_RALLY_INFO (
	SVC_CD             VARCHAR(20)  NOT NULL,
	CUST_ID            VARCHAR(100) NOT NULL,
	FUNC_KEY           VARCHAR(50)  NOT NULL,
	STAMP_ACCU_CNT     INT          DEFAULT 0,
	ALL_STAMP_ACCU_CNT INT          DEFAULT 0,
	ALL_RALLY_ISU_CNT  INT          DEFAULT 1,
	CREAT_DT           VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CREAT_TM           VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	LST_ACCU_DT        VARCHAR(8),
	LST_ACCU_TM        VARCHAR(6),
	LST_CNCL_DT        VARCHAR(8),
	LST_CNCL_TM        VARCHAR(6),
	PRIMARY KEY (SVC_CD, CUST_ID, FUNC_KEY),
	KEY CUST_STAMP_RALLY_INFO_IX1 (FUNC_KEY)
);

-- Rally stamps, per round (RALLY_ISU_NO) and order, ACCU_SEQ_NO is read back after the insert.
-- rally.insertCustStampRallyAccuHis/deleteCustStampRallyAccuHis/selectCustStampRallyAccuHis(ByOrder)/selectCustStampRallyAccuHist/selectTodayCustStampRallyAccuHis/
-- selectCustStampRallyIsuCntByDay, rally.statistics.
CREATE TABLE IF NOT EXISTS CUST_STAMP_RALLY_ACCU_HIS (
	ACCU_SEQ_NO  BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD       VARCHAR(20)  NOT NULL,
	CUST_ID      VARCHAR(100) NOT NULL,
	FUNC_KEY     VARCHAR(50)  NOT NULL,
	RALLY_ISU_NO INT,
	RALLY_ODR_NO INT,
	ACCU_MCNT_ID VARCHAR(50),
	CPN_ISU_YN   VARCHAR(1),
	RALLY_DIV_CD VARCHAR(20),
	STAMP_NO     VARCHAR(100),
	ACCU_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ACCU_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_RALLY_ACCU_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY, RALLY_ISU_NO),
	KEY CUST_STAMP_RALLY_ACCU_HIS_IX2 (ACCU_MCNT_ID, ACCU_DT)
);

-- Cancelled rally stamps. rally.insertCustStampRallyCnclHis.
CREATE TABLE IF NOT EXISTS CUST_STAMP_RALLY_CNCL_HIS (
	CNCL_SEQ_NO  BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD       VARCHAR(20)  NOT NULL,
	CUST_ID      VARCHAR(100) NOT NULL,
	FUNC_KEY     VARCHAR(50)  NOT NULL,
	ACCU_SEQ_NO  BIGINT,
	RALLY_ISU_NO INT,
	RALLY_ODR_NO INT,
	CNCL_MCNT_ID VARCHAR(50),
	CNCL_DIV_CD  VARCHAR(20),
	STAMP_NO     VARCHAR(100),
	CNCL_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CNCL_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_RALLY_CNCL_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY)
);

-- Coupons issued by a rally stamp (ACCU_SEQ_NO). rally.insertCustStampRallyCpnIsuHis/deleteCustStampRallyCpnIsuHis/selectCustStampRallyCpnIsuHist/selectStampRallyCpnIsuHis.
CREATE TABLE IF NOT EXISTS CUST_STAMP_RALLY_CPN_ISU_HIS (
	SEQ_NO      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD      VARCHAR(20)  NOT NULL,
	CUST_ID     VARCHAR(100) NOT NULL,
	FUNC_KEY    VARCHAR(50)  NOT NULL,
	ACCU_SEQ_NO BIGINT,
	CPN_ISU_NO  VARCHAR(50)  NOT NULL,
	REG_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_RALLY_CPN_ISU_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY, ACCU_SEQ_NO),
	KEY CUST_STAMP_RALLY_CPN_ISU_HIS_IX2 (CPN_ISU_NO)
);

-- ---------------------------------------------------------------------------------------------
-- Stamp roulette (FRT)
-- ---------------------------------------------------------------------------------------------

-- Roulette registration requests (PRIZE_DIV_CD R = by rate, DUPL_DIV_CD 1 per day, 2 in total, 9 unlimited, DUPL_DIV_CNT the limit).
-- roulette-manage.insertStampRoulReqInfo/updateStampRoulReqInfo/selectStampRoulReqInfo(ByFuncKey)/selectStampRoulReqList.
CREATE TABLE IF NOT EXISTS STAMP_ROUL_REQ_INFO (
	REQ_NO             VARCHAR(40)  NOT NULL PRIMARY KEY,
	SVC_CD             VARCHAR(20)  NOT NULL,
	STAT_CD            VARCHAR(20),
	FUNC_KEY           VARCHAR(50),
	BRND_ID            VARCHAR(50),
	ROUL_NM            VARCHAR(200),
	ROUL_DESC          TEXT,
	ROUL_IMG_URL       VARCHAR(500),
	ROUL_BG_IMG_URL    VARCHAR(500),
	ROUL_BG_IMG_FILTER VARCHAR(200),
	EXP_DIV_CD         VARCHAR(20),
	EXP_DIV_VAL        VARCHAR(20),
	DSN_EXP_DT         VARCHAR(8),
	DSN_EXP_TM         VARCHAR(6),
	BENEFIT_INFO       TEXT,
	CPN_DISP_TYP_CD    VARCHAR(20),
	PRIZE_DIV_CD       VARCHAR(20),
	DUPL_DIV_CD        VARCHAR(20),
	DUPL_DIV_CNT       VARCHAR(20),
	PAGE_LINK_URL      VARCHAR(500),
	REQ_EMAIL          VARCHAR(200),
	REQ_TEL            VARCHAR(50),
	REQ_ID             VARCHAR(100),
	REQ_STAMP_CNT      INT,
	TMPL_NO            VARCHAR(50),
	DELIV_POST_NO      VARCHAR(20),
	DELIV_ADDRESS      VARCHAR(500),
	REJ_RSN            VARCHAR(1000),
	REG_DT             VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM             VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY STAMP_ROUL_REQ_INFO_IX1 (SVC_CD, BRND_ID),
	KEY STAMP_ROUL_REQ_INFO_IX2 (FUNC_KEY)
);

-- Coupons of a roulette request (DIV_CD 0 prize, 2 benefit). roulette-manage.insertStampRoulCpnReqInfo/deleteStampRoulCpnReqInfo/selectStampRoulCpnReqList.
CREATE TABLE IF NOT EXISTS STAMP_ROUL_CPN_REQ_INFO (
	REQ_NO              VARCHAR(40)  NOT NULL,
	SEQ_NO              INT          NOT NULL,
	CPN_NM              VARCHAR(200),
	CPN_DESC            TEXT,
	CPN_IMG_URL         VARCHAR(500),
	CPN_IMG_DTL_URL     VARCHAR(500),
	ISU_ST_DT           VARCHAR(8),
	ISU_ST_TM           VARCHAR(6),
	ISU_EN_DT           VARCHAR(8),
	ISU_EN_TM           VARCHAR(6),
	EXP_DAY_CALC_DIV_CD VARCHAR(20),
	EXP_DAY_CALC_VAL    VARCHAR(20),
	DSN_EXP_DT          VARCHAR(8),
	DSN_EXP_TM          VARCHAR(6),
	DIV_CD              VARCHAR(20),
	PRIZE_RATE          INT,
	ALL_ISU_LMT_YN      VARCHAR(1),
	ALL_ISU_LMT_CNT     INT,
	DAY_ISU_LMT_YN      VARCHAR(1),
	DAY_ISU_LMT_CNT     INT,
	PRIMARY KEY (REQ_NO, SEQ_NO)
);

-- Roulettes (FUNC_KEY): design, run period (ST_DT+ST_TM .. EN_DT+EN_TM, HHmm), validity (as STAMP_CARD_INFO), prize and repeat rules, plus request fields.
-- roulette.selectStampRoulInfo/selectStampRouletteListByMerchant, roulette-manage.selectStampRoulInfo(ByUniqueKey)/updateStampRoulInfo/updateStampRoulInfoByMcntId,
-- gateway.selectStampRouletteList, joined by the customer roulette statements.
CREATE TABLE IF NOT EXISTS STAMP_ROUL_INFO (
	FUNC_KEY           VARCHAR(50)  NOT NULL PRIMARY KEY,
	SVC_CD             VARCHAR(20)  NOT NULL,
	BRND_ID            VARCHAR(50),
	MCNT_ID            VARCHAR(50),
	ROUL_NM            VARCHAR(200),
	ROUL_DESC          TEXT,
	ROUL_IMG_URL       VARCHAR(500),
	ROUL_BG_IMG_URL    VARCHAR(500),
	ROUL_BG_IMG_FILTER VARCHAR(200),
	ROUL_UNQ_KEY       VARCHAR(100),
	ROUL_USE_YN        VARCHAR(1)   DEFAULT 'Y',
	ROUL_ISU_DIV_CD    VARCHAR(20),
	EXPS_YN            VARCHAR(1)   DEFAULT 'Y',
	ST_DT              VARCHAR(8),
	ST_TM              VARCHAR(6),
	EN_DT              VARCHAR(8),
	EN_TM              VARCHAR(6),
	EXP_DIV_CD         VARCHAR(20)  DEFAULT '0',
	EXP_DIV_VAL        VARCHAR(20),
	DSN_EXP_DT         VARCHAR(8),
	DSN_EXP_TM         VARCHAR(6),
	BENEFIT_INFO       TEXT,
	CPN_DISP_TYP_CD    VARCHAR(20),
	PRIZE_DIV_CD       VARCHAR(20),
	DUPL_DIV_CD        VARCHAR(20),
	DUPL_DIV_CNT       VARCHAR(20),
	PAGE_LINK_URL      VARCHAR(500),
	REQ_EMAIL          VARCHAR(200),
	REQ_TEL            VARCHAR(50),
	REQ_ID             VARCHAR(100),
	REQ_STAMP_CNT      INT,
	TMPL_NO            VARCHAR(50),
	DELIV_POST_NO      VARCHAR(20),
	DELIV_ADDRESS      VARCHAR(500),
	REG_ID             VARCHAR(100),
	REG_DT             VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM             VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY STAMP_ROUL_INFO_IX1 (SVC_CD),
	KEY STAMP_ROUL_INFO_IX2 (ROUL_UNQ_KEY)
);

-- Coupons of a roulette with prize rate and issue limits (DIV_CD 0 prize, 2 benefit). roulette.selectStampRoulCpnIsuList, roulette-manage.selectStampRoulCpnList.
CREATE TABLE IF NOT EXISTS STAMP_ROUL_CPN_INFO (
	FUNC_KEY        VARCHAR(50) NOT NULL,
	CPN_CD          VARCHAR(50) NOT NULL,
	DIV_CD          VARCHAR(20),
	PRIZE_RATE      INT,
	ALL_ISU_LMT_YN  VARCHAR(1),
	ALL_ISU_LMT_CNT INT,
	DAY_ISU_LMT_YN  VARCHAR(1),
	DAY_ISU_LMT_CNT INT,
	PRIMARY KEY (FUNC_KEY, CPN_CD)
);

-- A customer's roulette and spin counters. roulette.insertCustStampRoulInfo/selectCustStampRoulInfo/selectCustStampRoulList/updateCustStampRoulInfo.
CREATE TABLE IF NOT EXISTS CUST_STAMP_ROUL_INFO (
	SVC_CD        VARCHAR(20)  NOT NULL,
	CUST_ID       VARCHAR(100) NOT NULL,
	FUNC_KEY      VARCHAR(50)  NOT NULL,
	ALL_ROUL_CNT  INT          DEFAULT 0,
	ALL_PRIZE_CNT INT          DEFAULT 0,
	DAY_ROUL_CNT  INT          DEFAULT 0,
	CREAT_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CREAT_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	LST_ROUL_DT   VARCHAR(8),
	LST_ROUL_TM   VARCHAR(6),
	PRIMARY KEY (SVC_CD, CUST_ID, FUNC_KEY),
	KEY CUST_STAMP_ROUL_INFO_IX1 (FUNC_KEY)
);

-- Spin results (PRIZE_YN Y prize, B benefit, N none; ROUL_SEQ = the customer's spin number, shared by the rows of one spin).
-- roulette.insertCustStampRoulRsltHis/selectCustStampRoulRsltHist/selectCustStampRoulRsltHisForDuplDay/selectCustStampRoulRsltCntForCouponLimit.
CREATE TABLE IF NOT EXISTS CUST_STAMP_ROUL_RSLT_HIS (
	RSLT_SEQ_NO BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD      VARCHAR(20)  NOT NULL,
	CUST_ID     VARCHAR(100) NOT NULL,
	FUNC_KEY    VARCHAR(50)  NOT NULL,
	ROUL_SEQ    INT,
	AUTH_DIV_CD VARCHAR(20),
	MCNT_ID     VARCHAR(50),
	STAMP_NO    VARCHAR(100),
	PRIZE_YN    VARCHAR(1),
	CPN_CD      VARCHAR(50),
	CPN_ISU_NO  VARCHAR(50),
	REG_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_STAMP_ROUL_RSLT_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY),
	KEY CUST_STAMP_ROUL_RSLT_HIS_IX2 (FUNC_KEY, CPN_CD, REG_DT)
);

-- Stamp authentications kept until the customer spins (a customer may authenticate again before spinning: read the latest row,
-- TOKEN also serves gateway.selectStampAuthHis). roulette.insertCustAuthTempHis/selectCustAuthTempHis/deleteCustAuthTempHis, gateway.selectStampAuthHis.
CREATE TABLE IF NOT EXISTS CUST_AUTH_TEMP_HIS (
	SEQ_NO   BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD   VARCHAR(20)  NOT NULL,
	CUST_ID  VARCHAR(100) NOT NULL,
	FUNC_KEY VARCHAR(50)  NOT NULL,
	AUTH_DIV VARCHAR(20),
	BRND_ID  VARCHAR(50),
	MCNT_ID  VARCHAR(50),
	STAMP_NO VARCHAR(100),
	TOKEN    VARCHAR(500),
	REG_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM   VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY CUST_AUTH_TEMP_HIS_IX1 (SVC_CD, CUST_ID, FUNC_KEY)
);

-- ---------------------------------------------------------------------------------------------
-- Marketing coupon (FCS)
-- ---------------------------------------------------------------------------------------------

-- Marketing coupon registration requests. marketing-coupon-manage.insertFuncReqInfo/updateFuncReqInfo/selectFuncReqInfo/selectFuncReqList.
CREATE TABLE IF NOT EXISTS FUNC_REQ_INFO (
	REQ_NO            VARCHAR(40)  NOT NULL PRIMARY KEY,
	SVC_CD            VARCHAR(20)  NOT NULL,
	STAT_CD           VARCHAR(20),
	FUNC_KEY          VARCHAR(50),
	BRND_ID           VARCHAR(50),
	FUNC_NM           VARCHAR(200),
	ST_DT             VARCHAR(8),
	EN_DT             VARCHAR(8),
	ISU_LIMIT_YN      VARCHAR(1),
	ISU_LIMIT_CNT     INT,
	DAY_ISU_LIMIT_YN  VARCHAR(1),
	DAY_ISU_LIMIT_CNT INT,
	SEND_DIV_CD       VARCHAR(20),
	PIN_AUTH_YN       VARCHAR(1),
	STAMP_AUTH_YN     VARCHAR(1),
	CPN_DIV_CD        VARCHAR(20),
	CPN_VAL_INFO      VARCHAR(1000),
	PAGE_LINK_URL     VARCHAR(500),
	REQ_EMAIL         VARCHAR(200),
	REQ_TEL           VARCHAR(50),
	REQ_STAMP_CNT     VARCHAR(20),
	REQ_ID            VARCHAR(100),
	TMPL_NO           VARCHAR(50),
	DELIV_POST_NO     VARCHAR(20),
	DELIV_ADDRESS     VARCHAR(500),
	REJ_RSN           VARCHAR(1000),
	REG_DT            VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM            VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY FUNC_REQ_INFO_IX1 (SVC_CD, BRND_ID),
	KEY FUNC_REQ_INFO_IX2 (FUNC_KEY)
);

-- Coupons of a marketing coupon request. marketing-coupon-manage.insertFuncCpnReqInfo/deleteFuncCpnReqInfo/selectFuncCpnReqList.
CREATE TABLE IF NOT EXISTS FUNC_CPN_REQ_INFO (
	REQ_NO              VARCHAR(40)  NOT NULL,
	SEQ_NO              INT          NOT NULL,
	CPN_NM              VARCHAR(200),
	CPN_TYP_CD          VARCHAR(20),
	CPN_DIV_CD          VARCHAR(20),
	CPN_USE_YN          VARCHAR(1),
	CPN_DESC            TEXT,
	CPN_IMG_URL         VARCHAR(500),
	CPN_IMG_DTL_URL     VARCHAR(500),
	CPN_ON_IMG_URL      VARCHAR(500),
	CPN_OFF_IMG_URL     VARCHAR(500),
	ISU_ST_DT           VARCHAR(8),
	ISU_ST_TM           VARCHAR(6),
	ISU_EN_DT           VARCHAR(8),
	ISU_EN_TM           VARCHAR(6),
	EXP_DAY_CALC_DIV_CD VARCHAR(20),
	EXP_DAY_CALC_VAL    VARCHAR(20),
	DSN_EXP_DT          VARCHAR(8),
	DSN_EXP_TM          VARCHAR(6),
	PRIMARY KEY (REQ_NO, SEQ_NO)
);

-- Marketing coupons (FUNC_KEY): period, issue limits, duplicate issue per customer, send type, PIN/stamp use authentication.
-- marketing-coupon-manage.insertMarketingCpnInfo/updateMarketingCpnInfo/selectMarketingCpnInfo/selectFuncInfo/updateFuncInfo,
-- marketing-coupon.selectFuncInfo (with SVC_KEY)/selectFuncBrndCpnList, gateway.selectPromotionList.
CREATE TABLE IF NOT EXISTS FUNC_INFO (
	FUNC_KEY          VARCHAR(50)  NOT NULL PRIMARY KEY,
	SVC_CD            VARCHAR(20)  NOT NULL,
	AGT_ID            VARCHAR(20),
	FUNC_NM           VARCHAR(200),
	STAT_CD           VARCHAR(20)  DEFAULT '1',
	ST_DT             VARCHAR(8),
	EN_DT             VARCHAR(8),
	ISU_LIMIT_YN      VARCHAR(1),
	ISU_LIMIT_CNT     INT,
	DAY_ISU_LIMIT_YN  VARCHAR(1),
	DAY_ISU_LIMIT_CNT INT,
	DUP_ISU_YN        VARCHAR(1),
	DUP_ISU_CNT       INT,
	SEND_DIV_CD       VARCHAR(20),
	PIN_AUTH_YN       VARCHAR(1),
	STAMP_AUTH_YN     VARCHAR(1),
	CPN_DIV_CD        VARCHAR(20),
	CPN_VAL_INFO      VARCHAR(1000),
	REG_ID            VARCHAR(100),
	REG_DT            VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM            VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY FUNC_INFO_IX1 (SVC_CD)
);

-- Coupons a marketing coupon issues. marketing-coupon-manage.insertMarketingCpnIsuInfo/deleteMarketingCpnIsuInfo/selectMarketingCpnIsuInfo/selectFuncCpnList,
-- marketing-coupon.selectFuncIsuInfo.
CREATE TABLE IF NOT EXISTS FUNC_CPN_INFO (
	FUNC_KEY VARCHAR(50) NOT NULL,
	CPN_CD   VARCHAR(50) NOT NULL,
	PRIMARY KEY (FUNC_KEY, CPN_CD)
);

-- Brands taking part in a marketing coupon (MCNT_DIV_CD 1 = only listed merchants). marketing-coupon-manage.insertFuncBrndInfo/insertMarketingCpnBrndInfo/
-- selectFuncBrndInfo/deleteMarketingCpnBrndInfo/selectMarketingCpnBrandInfo, marketing-coupon.selectFuncBrndInfo/selectFuncBrndList.
CREATE TABLE IF NOT EXISTS FUNC_BRND_INFO (
	FUNC_KEY     VARCHAR(50) NOT NULL,
	BRND_ID      VARCHAR(50) NOT NULL,
	SEQ_NO       INT,
	BRND_STAT_CD VARCHAR(20) DEFAULT '1',
	MCNT_DIV_CD  VARCHAR(20),
	PRIMARY KEY (FUNC_KEY, BRND_ID)
);

-- Merchants taking part in a marketing coupon (adding an existing one must not fail: insert ignore). marketing-coupon-manage.insertFuncMcntInfo/
-- insertMarketingCpnMcntInfo/deleteFuncMcntInfo/deleteMarketingCpnMcntInfo/selectMarketingCpnStoreInfo/selectMerchantList,
-- marketing-coupon.selectFuncBrndMcntInfo(ByStamp).
CREATE TABLE IF NOT EXISTS FUNC_MCNT_INFO (
	FUNC_KEY VARCHAR(50) NOT NULL,
	BRND_ID  VARCHAR(50) NOT NULL,
	MCNT_ID  VARCHAR(50) NOT NULL,
	PRIMARY KEY (FUNC_KEY, BRND_ID, MCNT_ID)
);

-- Issued marketing coupons by unique number (CPN_ISU_STAT_CD 1 issued, 2 used, 3 cancelled, 9 expired, USE_DIV_CD 1 stamp, 2 PIN, 3 admin, 4 merchant,
-- '_TF' suffix = transferred in). marketing-coupon.insertFuncIsuHis/selectFuncIsuHisByKey/selectFuncIsuHisCount(ByUser)/selectFuncIsuHisListByUser/
-- selectFuncIsuListForCustAndBrnd/updateFuncIsuHisForIsuNo/ForUse/ForIssueCancel.
CREATE TABLE IF NOT EXISTS FUNC_ISU_HIS (
	CPN_UNQ_NO      VARCHAR(50)  NOT NULL PRIMARY KEY,
	FUNC_KEY        VARCHAR(50)  NOT NULL,
	CPN_CD          VARCHAR(50),
	SVC_CD          VARCHAR(20),
	CUST_ID         VARCHAR(100),
	CPN_ISU_NO      VARCHAR(50),
	CPN_ISU_STAT_CD VARCHAR(20),
	SEND_DIV_CD     VARCHAR(20),
	EXP_DT          VARCHAR(8),
	EXP_TM          VARCHAR(6),
	USE_DIV_CD      VARCHAR(20),
	USE_MCNT_ID     VARCHAR(50),
	USE_STAMP_NO    VARCHAR(100),
	USE_DT          VARCHAR(8),
	USE_TM          VARCHAR(6),
	CNCL_DT         VARCHAR(8),
	CNCL_TM         VARCHAR(6),
	ISU_DT          VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISU_TM          VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY FUNC_ISU_HIS_IX1 (FUNC_KEY, CUST_ID, ISU_DT),
	KEY FUNC_ISU_HIS_IX2 (SVC_CD, CUST_ID),
	KEY FUNC_ISU_HIS_IX3 (CPN_ISU_NO)
);

-- Sending of issued marketing coupons (SEND_STAT_CD 1 requested). marketing-coupon.insertFuncSendHis.
CREATE TABLE IF NOT EXISTS FUNC_SEND_HIS (
	SEQ_NO       BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CPN_UNQ_NO   VARCHAR(50)   NOT NULL,
	SEND_DIV_CD  VARCHAR(20),
	SEND_INFO    VARCHAR(500),
	SEND_URL     VARCHAR(1000),
	SEND_STAT_CD VARCHAR(20),
	REG_DT       VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM       VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY FUNC_SEND_HIS_IX1 (CPN_UNQ_NO)
);

-- Marketing coupon transfers between customers (CPN_ISU_NO = joined unique numbers). marketing-coupon.insertFuncTransferHis/selectFuncTransferHis.
CREATE TABLE IF NOT EXISTS FUNC_TRSF_HIS (
	SEQ_NO       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD       VARCHAR(20)  NOT NULL,
	FROM_CUST_ID VARCHAR(100),
	TO_CUST_ID   VARCHAR(100),
	TRSF_CNT     INT,
	CPN_ISU_NO   TEXT,
	PROC_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	PROC_TM      VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY FUNC_TRSF_HIS_IX1 (SVC_CD, FROM_CUST_ID),
	KEY FUNC_TRSF_HIS_IX2 (SVC_CD, TO_CUST_ID)
);

-- ---------------------------------------------------------------------------------------------
-- Point (FPT), points are DECIMAL because the code computes them as doubles (ACCU_UNIT = decimal places)
-- ---------------------------------------------------------------------------------------------

-- Point programs (FUNC_KEY): card number prefix, expiry (ACCU_EXPIRE_CD 0 none, 1 months, 2 days of ACCU_EXPIRE_INFO), units, use order, auth wait.
-- point.selectPointInfo/selectPointInfoByKey (by POINT_UNQ_KEY), joined for point.selectPointCardInfo*, selectMcntEquipInfo.
CREATE TABLE IF NOT EXISTS POINT_INFO (
	FUNC_KEY         VARCHAR(50)   NOT NULL PRIMARY KEY,
	SVC_CD           VARCHAR(20)   NOT NULL,
	POINT_UNQ_KEY    VARCHAR(100),
	CARD_NO_PREFIX   VARCHAR(20),
	ACCU_EXPIRE_CD   VARCHAR(20)   DEFAULT '0',
	ACCU_EXPIRE_INFO INT,
	ACCU_UNIT        INT           DEFAULT 0,
	USE_UNIT         DECIMAL(18,4) DEFAULT 1,
	MIN_USE_POINT    DECIMAL(18,4) DEFAULT 0,
	USE_ORDER        VARCHAR(20),
	AUTH_WAIT_SEC    INT,
	UNIQUE KEY POINT_INFO_UK1 (POINT_UNQ_KEY)
);

-- Per-brand point rules (ACCU_MTHD_CD 1 fixed ACCU_POINT per PAY_AMT_UNIT, 2 rate ACCU_PER, CALC_MTHD_CD 1 floor, 2 round, 3 ceil). point.selectPointBrndInfo.
CREATE TABLE IF NOT EXISTS POINT_BRND_INFO (
	FUNC_KEY           VARCHAR(50)   NOT NULL,
	BRND_ID            VARCHAR(50)   NOT NULL,
	APPLY_ST_DT        VARCHAR(8),
	APPLY_EN_DT        VARCHAR(8),
	DAY_ACCU_LIMIT_YN  VARCHAR(1),
	DAY_ACCU_LIMIT_CNT INT,
	ACCU_MTHD_CD       VARCHAR(20),
	PAY_AMT_UNIT       DECIMAL(18,4),
	ACCU_POINT         DECIMAL(18,4),
	ACCU_PER           DECIMAL(18,4),
	CALC_MTHD_CD       VARCHAR(20),
	ACCU_LIMIT_POINT   DECIMAL(18,4),
	USE_LIMIT_YN       VARCHAR(1),
	USE_LIMIT_RATE     DECIMAL(18,4),
	USE_LIMIT_POINT    DECIMAL(18,4),
	PRIMARY KEY (FUNC_KEY, BRND_ID)
);

-- Customers' point cards (STAT_CD 1 normal, 9 closed, POINT_CARD_RKEY = random key for the card page). point.insertPointCardInfo/selectPointCardInfo(ByCustId/ByRkey)/
-- selectNewPointCardNo/updatePointCardInfoFor*, point.selectDailyAccuCount.
CREATE TABLE IF NOT EXISTS POINT_CARD_INFO (
	POINT_CARD_NO   VARCHAR(30)   NOT NULL PRIMARY KEY,
	FUNC_KEY        VARCHAR(50)   NOT NULL,
	SVC_CD          VARCHAR(20),
	CUST_ID         VARCHAR(100),
	POINT_REMAIN    DECIMAL(18,4) DEFAULT 0,
	STAT_CD         VARCHAR(20)   DEFAULT '1',
	POINT_CARD_RKEY VARCHAR(100),
	CR_DT           VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CR_TM           VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	UNIQUE KEY POINT_CARD_INFO_UK1 (POINT_CARD_RKEY),
	KEY POINT_CARD_INFO_IX1 (FUNC_KEY, CUST_ID)
);

-- Point transactions (TRX_DIV_CD DA accumulate, DU use, CA accumulate cancel, CU use cancel, ACCU_PER is text because cancels and uses store '').
-- point.insertTrxHis/selectTrxHis/selectTrxHisByTrxSeqNo/selectTrxHisForDisplay/selectTrxHisRecentOTP/updateTrxHisForCancel/selectDailyAccuCount, *ForDisplay joins.
CREATE TABLE IF NOT EXISTS POINT_TRX_HIS (
	TRX_NO        VARCHAR(30)   NOT NULL PRIMARY KEY,
	POINT_CARD_NO VARCHAR(30)   NOT NULL,
	SVC_CD        VARCHAR(20),
	CUST_ID       VARCHAR(100),
	TRX_DIV_CD    VARCHAR(20),
	TRX_USE_CD    VARCHAR(20),
	TRX_SHOP_ID   VARCHAR(50),
	TRX_EQ_NO     VARCHAR(50),
	TRX_SEQ_NO    VARCHAR(100),
	STAMP_NO      VARCHAR(100),
	MCNT_ID       VARCHAR(50),
	TRX_AMT       DECIMAL(18,4),
	TRX_POINT     DECIMAL(18,4),
	TRX_AFT_POINT DECIMAL(18,4),
	ACCU_PER      VARCHAR(20),
	CANCEL_YN     VARCHAR(1)    DEFAULT 'N',
	ORG_TRX_NO    VARCHAR(30),
	ADD_INFO      VARCHAR(1000),
	TRX_DT        VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	TRX_TM        VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY POINT_TRX_HIS_IX1 (POINT_CARD_NO, TRX_DT),
	KEY POINT_TRX_HIS_IX2 (SVC_CD, TRX_SEQ_NO)
);

-- Goods of a point transaction. point.insertTrxProdHis.
CREATE TABLE IF NOT EXISTS POINT_TRX_PROD_HIS (
	TRX_NO   VARCHAR(30)   NOT NULL,
	SEQ_NO   INT           NOT NULL,
	PROD_CD  VARCHAR(100),
	PROD_NM  VARCHAR(200),
	PROD_AMT DECIMAL(18,4),
	PRIMARY KEY (TRX_NO, SEQ_NO)
);

-- Accumulations with their expiry and unspent remainder (spent first by POINT_INFO.USE_ORDER). point.insertAccuTrxHis/selectTrxAccuHis(ForExtinct/ForDisplay)/
-- selectTrxExpiringHis/updateAccuTrxHisForUseCancel/updateAccuTrxHisForUseOrAccuCancel.
CREATE TABLE IF NOT EXISTS POINT_ACCU_TRX_HIS (
	TRX_NO       VARCHAR(30)   NOT NULL PRIMARY KEY,
	EXPIRE_DT    VARCHAR(8),
	ACCU_POINT   DECIMAL(18,4),
	REMAIN_POINT DECIMAL(18,4)
);

-- Which accumulations a use consumed. point.insertUseTrxHis/selectTrxUseHis/selectTrxUseHisForAccuCancel/selectTrxUseHisForDisplay.
CREATE TABLE IF NOT EXISTS POINT_USE_TRX_HIS (
	TRX_NO      VARCHAR(30)   NOT NULL,
	USE_SEQ_NO  INT           NOT NULL,
	ACCU_TRX_NO VARCHAR(30),
	USE_POINT   DECIMAL(18,4),
	PRIMARY KEY (TRX_NO, USE_SEQ_NO),
	KEY POINT_USE_TRX_HIS_IX1 (ACCU_TRX_NO)
);

-- Cancelled original transactions. point.insertTrxCancelHis.
CREATE TABLE IF NOT EXISTS POINT_TRX_CANCEL_HIS (
	TRX_NO  VARCHAR(30) NOT NULL PRIMARY KEY,
	CNCL_DT VARCHAR(8)  DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	CNCL_TM VARCHAR(6)  DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
);

-- Points extinguished from an accumulation (EXTINCT_REASON_CD 2 = expired). point.insertTrxExtinctHis/selectTrxExtinctHis.
CREATE TABLE IF NOT EXISTS POINT_TRX_EXTINCT_HIS (
	EXTINCT_SEQ_NO    BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO            VARCHAR(30)   NOT NULL,
	EXTINCT_POINT     DECIMAL(18,4),
	EXTINCT_REASON_CD VARCHAR(20),
	EXTINCT_DT        VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	EXTINCT_TM        VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY POINT_TRX_EXTINCT_HIS_IX1 (TRX_NO)
);

-- Merchant point requests awaiting the customer (TRX_USE_DIV_CD 1 merchant, 2 partner, AUTH_YN N waiting, Y done, C cancelled, REG_DT/REG_TM vs INTV seconds).
-- point.insertTrxAuthHis/selectTrxAuthHis/selectTrxAuthHisByMcnt/updateTrxAuthHis/updateTrxAuthHisForCancel.
CREATE TABLE IF NOT EXISTS POINT_TRX_AUTH_HIS (
	TRX_AUTH_NO    VARCHAR(30)   NOT NULL PRIMARY KEY,
	FUNC_KEY       VARCHAR(50),
	SVC_CD         VARCHAR(20),
	BRND_ID        VARCHAR(50),
	MCNT_ID        VARCHAR(50),
	MCNT_NM        VARCHAR(200),
	TRX_DIV_CD     VARCHAR(20),
	TRX_USE_DIV_CD VARCHAR(20),
	TRX_POINT      DECIMAL(18,4),
	REQ_SHOP_ID    VARCHAR(50),
	REQ_EQ_NO      VARCHAR(50),
	REQ_TRX_NO     VARCHAR(100),
	REQ_ADD_INFO   VARCHAR(1000),
	AUTH_YN        VARCHAR(1)    DEFAULT 'N',
	POINT_CARD_NO  VARCHAR(30),
	STAMP_NO       VARCHAR(100),
	TRX_NO         VARCHAR(30),
	RSLT_POINT     DECIMAL(18,4),
	REG_DT         VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM         VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY POINT_TRX_AUTH_HIS_IX1 (SVC_CD, MCNT_ID, REG_DT)
);

-- POS equipment (shop ID + POS number) registered to a merchant for a point program. point.insertMcntEquipInfo/selectMcntEquipInfo.
CREATE TABLE IF NOT EXISTS POINT_MCNT_EQUIP_INFO (
	FUNC_KEY VARCHAR(50) NOT NULL,
	STORE_ID VARCHAR(50) NOT NULL,
	EQUIP_NO VARCHAR(50) NOT NULL,
	MCNT_ID  VARCHAR(50),
	PRIMARY KEY (FUNC_KEY, STORE_ID, EQUIP_NO)
);

-- Daily point statistics rows, appended per transaction (negative TRX_CNT/TRX_POINT for cancels). point.insertSumDayHis.
CREATE TABLE IF NOT EXISTS POINT_SUM_DAY_HIS (
	SEQ_NO        BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD        VARCHAR(20),
	BRND_ID       VARCHAR(50),
	MCNT_ID       VARCHAR(50),
	CUST_ID       VARCHAR(100),
	TRX_DIV_CD    VARCHAR(20),
	TRX_DT        VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	DOW_DIV_CD    VARCHAR(20),
	TMZONE_DIV_CD VARCHAR(20),
	TRX_CNT       INT,
	TRX_POINT     DECIMAL(18,4),
	KEY POINT_SUM_DAY_HIS_IX1 (SVC_CD, MCNT_ID, TRX_DT)
);

-- Monthly point statistics rows, appended per transaction. point.insertSumMonthHis.
CREATE TABLE IF NOT EXISTS POINT_SUM_MONTH_HIS (
	SEQ_NO     BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SVC_CD     VARCHAR(20),
	BRND_ID    VARCHAR(50),
	MCNT_ID    VARCHAR(50),
	CUST_ID    VARCHAR(100),
	TRX_DIV_CD VARCHAR(20),
	TRX_MONTH  VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m')),
	TRX_CNT    INT,
	TRX_POINT  DECIMAL(18,4),
	KEY POINT_SUM_MONTH_HIS_IX1 (SVC_CD, MCNT_ID, TRX_MONTH)
);

-- ---------------------------------------------------------------------------------------------
-- Accumulation statistics of stamp card, rally and roulette
-- ---------------------------------------------------------------------------------------------

-- Stamps per function, merchant, customer, day and hour (FUNC_CD FSC/FSR/FRT is written by the mapper, ACCU_CNT +1/-1, insert as upsert on the
-- unique key, ACCU_TM = HH, TMZONE_DIV_CD 1 06-12h, 2 12-18h, 3 18-24h, 4 00-06h). card/rally/roulette.updateDayAccuSttsHis and *.statistics.*.
CREATE TABLE IF NOT EXISTS ACCU_STTS_DAY_HIS (
	SEQ_NO        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	FUNC_CD       VARCHAR(20)  NOT NULL,
	SVC_CD        VARCHAR(20),
	MCNT_ID       VARCHAR(50),
	CUST_ID       VARCHAR(100),
	ACCU_DT       VARCHAR(8),
	ACCU_TM       VARCHAR(2),
	DOW_DIV_CD    VARCHAR(20),
	TMZONE_DIV_CD VARCHAR(20),
	ACCU_CNT      INT          DEFAULT 0,
	UNIQUE KEY ACCU_STTS_DAY_HIS_UK1 (FUNC_CD, SVC_CD, MCNT_ID, CUST_ID, ACCU_DT, ACCU_TM),
	KEY ACCU_STTS_DAY_HIS_IX1 (FUNC_CD, SVC_CD, MCNT_ID, ACCU_DT)
);

-- Stamps per function, merchant, customer and month (as above). card/rally/roulette.updateMonthAccuSttsHis and *.statistics.*.
CREATE TABLE IF NOT EXISTS ACCU_STTS_MONTH_HIS (
	SEQ_NO     BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	FUNC_CD    VARCHAR(20)  NOT NULL,
	SVC_CD     VARCHAR(20),
	MCNT_ID    VARCHAR(50),
	CUST_ID    VARCHAR(100),
	ACCU_MONTH VARCHAR(6),
	ACCU_CNT   INT          DEFAULT 0,
	UNIQUE KEY ACCU_STTS_MONTH_HIS_UK1 (FUNC_CD, SVC_CD, MCNT_ID, CUST_ID, ACCU_MONTH),
	KEY ACCU_STTS_MONTH_HIS_IX1 (FUNC_CD, SVC_CD, MCNT_ID, ACCU_MONTH)
);
