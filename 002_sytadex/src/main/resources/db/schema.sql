-- 002_sytadex tables (MariaDB 10.11, database sytadex2). Run at every start, so each statement
-- is idempotent. Dates are 'yyyyMMdd' strings, times 'HHmmss'. REG_DT/REG_TM and the other
-- creation stamps fill themselves when an insert leaves them out.
-- Column names are the keys the code sets and reads. Aliases the code reads that are not
-- columns (BRND_IMG_URL, GOODS_IMG_URL, BOOK_PIN_NO, ISSUE_STAT_CD, DISTANCE, ...) are made by
-- the SELECTs.

-- Sales channels (distribution partners). CH_CD comes from dist.insertChInfo (a UUID).
-- SUB_DIR is the short-URL sub directory of the channel (shorturl.selectSubDirInfo), CONN_URL
-- the channel's ticket link used when SHORT_URL_YN is 'Y'.
CREATE TABLE IF NOT EXISTS CH_INFO (
	CH_CD              VARCHAR(40)  NOT NULL PRIMARY KEY,
	CH_NM              VARCHAR(100),
	CH_DIV_CD          VARCHAR(2),
	CH_STAT_CD         VARCHAR(2)   DEFAULT '1',
	ST_DT              VARCHAR(8),
	EN_DT              VARCHAR(8),
	SEND_YN            CHAR(1)      DEFAULT 'N',
	SEND_DIV_CD        VARCHAR(2)   DEFAULT '0',
	SHORT_URL_YN       CHAR(1)      DEFAULT 'N',
	LARGE_SHORT_URL_YN CHAR(1)      DEFAULT 'N',
	BRWS_DUP_PERM_YN   CHAR(1)      DEFAULT 'N',
	PAY_CD             VARCHAR(40),
	CONN_URL           VARCHAR(1000),
	SUB_DIR            VARCHAR(50),
	REG_ID             VARCHAR(100),
	REG_DT             VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM             VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
) DEFAULT CHARSET=utf8mb4;

-- IPs a channel may call from. IP_PERM_DIV_CD 1 any, 2 exact, 3/4/5 wildcard of 1/2/3 octets.
CREATE TABLE IF NOT EXISTS CH_IP_INFO (
	CH_CD          VARCHAR(40) NOT NULL,
	IP_ADDR        VARCHAR(50) NOT NULL,
	IP_PERM_DIV_CD VARCHAR(2),
	IP_DESC        VARCHAR(200),
	REG_DT         VARCHAR(8)  DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	PRIMARY KEY (CH_CD, IP_ADDR)
) DEFAULT CHARSET=utf8mb4;

-- Partner links per channel and supplier (BRND_ID is the supy_cd): the service class (CLS_NM),
-- the URL and the client key (METH_NM) CommonLinkService calls for a PROC_DIV_CD.
CREATE TABLE IF NOT EXISTS CH_LINK_INFO (
	SEQ_NO      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CH_CD       VARCHAR(40)  NOT NULL,
	BRND_ID     VARCHAR(20),
	PROC_DIV_CD VARCHAR(2),
	CLS_NM      VARCHAR(100),
	METH_NM     VARCHAR(200),
	LINK_URL    VARCHAR(1000),
	REG_DT      VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	KEY (CH_CD, PROC_DIV_CD)
) DEFAULT CHARSET=utf8mb4;

-- Agents (the first 7 characters of a brand ID) with the keys used towards the stamp servers
-- (common.selectBrndSvrKeyInfo by AGT_ID and SC_KEY).
CREATE TABLE IF NOT EXISTS AGT_INFO (
	AGT_ID     VARCHAR(7)   NOT NULL PRIMARY KEY,
	SC_KEY     VARCHAR(100),
	SVR_KEY    VARCHAR(200),
	CLIENT_ID  VARCHAR(100),
	SECRET_KEY VARCHAR(200)
) DEFAULT CHARSET=utf8mb4;

-- Category codes of brands, goods and books (CATEGORY_NM, CATEGORY_IMG_URL).
CREATE TABLE IF NOT EXISTS CATEGORY_INFO (
	CATEGORY         VARCHAR(10)  NOT NULL PRIMARY KEY,
	CATEGORY_NM      VARCHAR(100),
	CATEGORY_IMG_URL VARCHAR(1000),
	DISP_ORDER       INT          DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Area codes of merchants and deals (AREA_NM).
CREATE TABLE IF NOT EXISTS AREA_INFO (
	AREA_CD VARCHAR(10)  NOT NULL PRIMARY KEY,
	AREA_NM VARCHAR(100)
) DEFAULT CHARSET=utf8mb4;

-- Brands (goods.insertBrndInfo / updateBrndInfo). IMG_URL is read as BRND_IMG_URL, CATEGORY
-- as BRND_CATEGORY. RTN_URL is the brand's return URL (common.selectBrndInfo).
CREATE TABLE IF NOT EXISTS BRND_INFO (
	BRND_ID        VARCHAR(20)  NOT NULL PRIMARY KEY,
	BRND_NM        VARCHAR(100),
	DIV_CD         VARCHAR(2),
	IMG_URL        VARCHAR(1000),
	ADDR           VARCHAR(500),
	TEL_NO         VARCHAR(40),
	LATI           DECIMAL(10,7),
	LONGI          DECIMAL(10,7),
	CATEGORY       VARCHAR(10),
	STLT_TARGET_YN CHAR(1)      DEFAULT 'N',
	RTN_URL        VARCHAR(1000),
	DISP_YN        CHAR(1)      DEFAULT 'Y',
	REG_ID         VARCHAR(100),
	REG_DT         VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM         VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
) DEFAULT CHARSET=utf8mb4;

-- Merchants (stores) of a brand (goods.insertMcntInfo / updateMcntInfo).
CREATE TABLE IF NOT EXISTS MCNT_INFO (
	MCNT_ID    VARCHAR(20)  NOT NULL PRIMARY KEY,
	BRND_ID    VARCHAR(20),
	MCNT_NM    VARCHAR(100),
	ACCOUNT_ID VARCHAR(100),
	ADDR       VARCHAR(500),
	TEL_NO     VARCHAR(40),
	LATI       DECIMAL(10,7),
	LONGI      DECIMAL(10,7),
	IMG_URL    VARCHAR(1000),
	DESC_CTNT  TEXT,
	AREA_CD    VARCHAR(10),
	STAT_CD    VARCHAR(2)   DEFAULT '1',
	REG_ID     VARCHAR(100),
	REG_DT     VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM     VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (BRND_ID)
) DEFAULT CHARSET=utf8mb4;

-- Stamps of a merchant. goods.insertMcntStampInfo inserts the prepared VALUES list
-- (MCNT_ID, STAMP_NO, REG_DT, REG_TM), in this column order.
CREATE TABLE IF NOT EXISTS MCNT_STAMP_INFO (
	MCNT_ID  VARCHAR(20) NOT NULL,
	STAMP_NO VARCHAR(40) NOT NULL,
	REG_DT   VARCHAR(8),
	REG_TM   VARCHAR(6),
	PRIMARY KEY (MCNT_ID, STAMP_NO)
) DEFAULT CHARSET=utf8mb4;

-- Goods (dist.insertGoodsInfo, goods.insertGoodsInfo). GOODS_CD is made by the insert's
-- selectKey (from SEQ_INFO), since the code reads it back after the insert.
-- GOODS_DIV_CD 1 voucher, 2 amount (gift) voucher. PIN_NO_CRTE_DIV_CD: where PINs come from.
-- GOODS_TOT_CNT/GOODS_REMAIN_CNT count registered PINs. Fees are rates (%).
CREATE TABLE IF NOT EXISTS GOODS_INFO (
	GOODS_CD           VARCHAR(20)   NOT NULL PRIMARY KEY,
	BRND_ID            VARCHAR(20),
	GOODS_NM           VARCHAR(200),
	GOODS_DIV_CD       VARCHAR(2)    DEFAULT '1',
	GOODS_KIND_CD      VARCHAR(2),
	GOODS_USE_CD       VARCHAR(2),
	GOODS_STAT_CD      VARCHAR(2)    DEFAULT '1',
	CATEGORY           VARCHAR(10),
	GOODS_PRICE        BIGINT        DEFAULT 0,
	GOODS_PRICE_TAX    BIGINT        DEFAULT 0,
	PURC_PRICE         BIGINT,
	SUPY_PRICE         BIGINT,
	GIFT_AMT           BIGINT        DEFAULT 0,
	BRND_FEE           DECIMAL(5,2)  DEFAULT 0,
	SUPY_CD            VARCHAR(20),
	SUPY_NM            VARCHAR(100),
	DISP_BRND_NM       VARCHAR(100),
	ISU_NM             VARCHAR(100),
	EXPIRE_DIV_CD      VARCHAR(2),
	EXPIRE_DAYS        INT           DEFAULT 0,
	EXPIRE_DT          VARCHAR(8),
	CNCL_EXPIRE_DAYS   INT           DEFAULT 0,
	GOODS_DESC         TEXT,
	IMG_URL            VARCHAR(1000),
	IMG_DTL_URL        VARCHAR(1000),
	USE_NOTI           TEXT,
	UNSVC_NOTI         TEXT,
	ORGAN_CPN_CD       VARCHAR(50),
	PIN_NO_CRTE_DIV_CD VARCHAR(2),
	GOODS_TOT_CNT      BIGINT,
	GOODS_REMAIN_CNT   BIGINT,
	REG_ID             VARCHAR(100),
	REG_DT             VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM             VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (BRND_ID),
	KEY (ORGAN_CPN_CD)
) DEFAULT CHARSET=utf8mb4;

-- Extra images of goods, books and deals: GOODS_CD holds the goods/book/deal code,
-- GOODS_DIV_CD tells which, IMG_DIV_CD the kind of image (3 description).
CREATE TABLE IF NOT EXISTS GOODS_IMG_INFO (
	SEQ_NO       BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	GOODS_CD     VARCHAR(20)   NOT NULL,
	GOODS_DIV_CD VARCHAR(2)    DEFAULT '1',
	IMG_DIV_CD   VARCHAR(2)    NOT NULL,
	IMG_URL      VARCHAR(1000),
	KEY (GOODS_CD, GOODS_DIV_CD, IMG_DIV_CD)
) DEFAULT CHARSET=utf8mb4;

-- Options of goods or book goods (GOODS_CD holds the code) and their values.
CREATE TABLE IF NOT EXISTS GOODS_OPT_INFO (
	GOODS_CD   VARCHAR(20)  NOT NULL,
	OPTN_CD    VARCHAR(20)  NOT NULL,
	OPTN_NM    VARCHAR(100),
	DISP_ORDER INT          DEFAULT 0,
	PRIMARY KEY (GOODS_CD, OPTN_CD)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS GOODS_OPT_DTL_INFO (
	GOODS_CD   VARCHAR(20)  NOT NULL,
	OPTN_CD    VARCHAR(20)  NOT NULL,
	OPTN_VAL   VARCHAR(100) NOT NULL,
	DISP_ORDER INT          DEFAULT 0,
	PRIMARY KEY (GOODS_CD, OPTN_CD, OPTN_VAL)
) DEFAULT CHARSET=utf8mb4;

-- Goods sold in a channel: CH_GOODS_CD ('G' + yyMMdd + 5-digit SEQ_INFO number) is the code
-- the channel uses. SALES_PRICE is what the channel charges, CH_FEE is a rate (%). CONN_URL is
-- the goods' own ticket link (read as GOODS_CONN_URL).
CREATE TABLE IF NOT EXISTS CH_GOODS_INFO (
	CH_GOODS_CD     VARCHAR(20)   NOT NULL PRIMARY KEY,
	CH_CD           VARCHAR(40)   NOT NULL,
	GOODS_CD        VARCHAR(20)   NOT NULL,
	SALES_PRICE     BIGINT        DEFAULT 0,
	SALES_PRICE_TAX BIGINT        DEFAULT 0,
	SALES_ST_DT     VARCHAR(8),
	SALES_EN_DT     VARCHAR(8),
	SEND_YN         CHAR(1)       DEFAULT 'N',
	SEND_DIV_CD     VARCHAR(2)    DEFAULT '0',
	DC_RATE         DECIMAL(5,2)  DEFAULT 0,
	CH_FEE          DECIMAL(5,2)  DEFAULT 0,
	CH_GOODS_DESC   TEXT,
	CONN_URL        VARCHAR(1000),
	DISP_YN         CHAR(1)       DEFAULT 'Y',
	REG_ID          VARCHAR(100),
	REG_DT          VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM          VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (CH_CD),
	KEY (GOODS_CD)
) DEFAULT CHARSET=utf8mb4;

-- Goods a channel is permitted to sell (books.selectBooksPrmsInfo by CH_CD and GOODS_CD).
CREATE TABLE IF NOT EXISTS CH_PRMS_GOODS_INFO (
	CH_CD    VARCHAR(40) NOT NULL,
	GOODS_CD VARCHAR(20) NOT NULL,
	REG_DT   VARCHAR(8)  DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	PRIMARY KEY (CH_CD, GOODS_CD)
) DEFAULT CHARSET=utf8mb4;

-- Daily sale counters of channel goods: each insert adds its deltas to the row of TRX_DT
-- (today unless given), INSERT ... ON DUPLICATE KEY UPDATE. main.selectBest ranks by them.
CREATE TABLE IF NOT EXISTS CH_GOODS_SALE_HIS (
	CH_GOODS_CD    VARCHAR(20) NOT NULL,
	TRX_DT         VARCHAR(8)  NOT NULL,
	ISSUE_CNT      BIGINT      DEFAULT 0,
	ISSUE_CNCL_CNT BIGINT      DEFAULT 0,
	USE_CNT        BIGINT      DEFAULT 0,
	USE_CNCL_CNT   BIGINT      DEFAULT 0,
	PRIMARY KEY (CH_GOODS_CD, TRX_DT)
) DEFAULT CHARSET=utf8mb4;

-- Book goods ("book cards": a bundle of goods sold as one) of a channel. GOODS_DIV_CD 1 a bundle
-- (one ticket per BOOKS_DTL_INFO row), otherwise GOODS_CNT tickets of the first row.
CREATE TABLE IF NOT EXISTS BOOKS_INFO (
	CH_BOOK_GOODS_CD VARCHAR(20)   NOT NULL PRIMARY KEY,
	CH_CD            VARCHAR(40)   NOT NULL,
	BOOK_GOODS_NM    VARCHAR(200),
	BOOK_GOODS_DESC  TEXT,
	BOOK_USE_NOTI    TEXT,
	IMG_URL          VARCHAR(1000),
	CATEGORY         VARCHAR(10),
	DC_RATE          DECIMAL(5,2)  DEFAULT 0,
	SALES_PRICE      BIGINT        DEFAULT 0,
	SALES_ST_DT      VARCHAR(8),
	SALES_EN_DT      VARCHAR(8),
	SEND_YN          CHAR(1)       DEFAULT 'N',
	SEND_DIV_CD      VARCHAR(2)    DEFAULT '0',
	ISSUE_DIV_CD     VARCHAR(2),
	GOODS_DIV_CD     VARCHAR(2)    DEFAULT '1',
	GOODS_CNT        INT           DEFAULT 0,
	CONN_URL         VARCHAR(1000),
	STAT_CD          VARCHAR(2)    DEFAULT '1',
	REG_DT           VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	KEY (CH_CD)
) DEFAULT CHARSET=utf8mb4;

-- Goods inside a book, one row per ISSUE_ORDER (the order tickets are issued in).
-- PIN_NO_REG_DIV_CD 1 one PIN per ticket, 2 one PIN for the whole book.
CREATE TABLE IF NOT EXISTS BOOKS_DTL_INFO (
	CH_BOOK_GOODS_CD  VARCHAR(20) NOT NULL,
	ISSUE_ORDER       INT         NOT NULL,
	GOODS_CD          VARCHAR(20) NOT NULL,
	GOODS_CNT         INT         DEFAULT 1,
	PIN_NO_REG_DIV_CD VARCHAR(2)  DEFAULT '1',
	PRIMARY KEY (CH_BOOK_GOODS_CD, ISSUE_ORDER)
) DEFAULT CHARSET=utf8mb4;

-- Daily sale counters of book goods (as CH_GOODS_SALE_HIS).
CREATE TABLE IF NOT EXISTS CH_BOOK_GOODS_SALE_HIS (
	CH_BOOK_GOODS_CD VARCHAR(20) NOT NULL,
	TRX_DT           VARCHAR(8)  NOT NULL,
	ISSUE_CNT        BIGINT      DEFAULT 0,
	ISSUE_CNCL_CNT   BIGINT      DEFAULT 0,
	PRIMARY KEY (CH_BOOK_GOODS_CD, TRX_DT)
) DEFAULT CHARSET=utf8mb4;

-- Deal goods (a sale event grouping goods and books) of a channel. DEAL_SALES_CNT counts what
-- was sold against the limit DEAL_GOODS_CNT.
CREATE TABLE IF NOT EXISTS DEAL_GOODS_INFO (
	CH_DEAL_GOODS_CD   VARCHAR(20)   NOT NULL PRIMARY KEY,
	CH_CD              VARCHAR(40)   NOT NULL,
	DEAL_GOODS_NM      VARCHAR(200),
	DEAL_GOODS_ETC_NM  VARCHAR(200),
	DEAL_KIND_CD       VARCHAR(2),
	AREA_CD            VARCHAR(10),
	DC_RATE            DECIMAL(5,2)  DEFAULT 0,
	LOW_PRICE_WON      BIGINT        DEFAULT 0,
	SALES_PRICE_WON    BIGINT        DEFAULT 0,
	IMG_URL            VARCHAR(1000),
	MAIN_IMG_URL       VARCHAR(1000),
	GOODS_DESC_IMG_URL VARCHAR(1000),
	GOODS_DESC         TEXT,
	NOTE               TEXT,
	MAIN_YN            CHAR(1)       DEFAULT 'N',
	DISP_ORDER         INT           DEFAULT 0,
	DEAL_GOODS_CNT     BIGINT,
	DEAL_SALES_CNT     BIGINT        DEFAULT 0,
	SALES_ST_DT        VARCHAR(14),
	SALES_EN_DT        VARCHAR(14),
	SEND_YN            CHAR(1)       DEFAULT 'N',
	SEND_DIV_CD        VARCHAR(2)    DEFAULT '0',
	STAT_CD            VARCHAR(2)    DEFAULT '1',
	REG_DT             VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	KEY (CH_CD)
) DEFAULT CHARSET=utf8mb4;

-- What a deal sells: GBN 1 channel goods (GOODS_CD = CH_GOODS_CD), 2 book goods
-- (GOODS_CD = CH_BOOK_GOODS_CD).
CREATE TABLE IF NOT EXISTS DEAL_GOODS_DTL_INFO (
	CH_DEAL_GOODS_CD VARCHAR(20) NOT NULL,
	GOODS_CD         VARCHAR(20) NOT NULL,
	GBN              VARCHAR(2)  DEFAULT '1',
	DISP_ORDER       INT         DEFAULT 0,
	PRIMARY KEY (CH_DEAL_GOODS_CD, GOODS_CD)
) DEFAULT CHARSET=utf8mb4;

-- Daily sale counters of deal goods.
CREATE TABLE IF NOT EXISTS CH_DEAL_GOODS_SALE_HIS (
	CH_DEAL_GOODS_CD VARCHAR(20) NOT NULL,
	TRX_DT           VARCHAR(8)  NOT NULL,
	ISSUE_CNT        BIGINT      DEFAULT 0,
	ISSUE_CNCL_CNT   BIGINT      DEFAULT 0,
	PRIMARY KEY (CH_DEAL_GOODS_CD, TRX_DT)
) DEFAULT CHARSET=utf8mb4;

-- Transactions (orders). TRX_NO is a UUID without hyphens. TRX_DIV_CD 1 goods, 2 books,
-- 3 deal, STAT_CD 1 registered, 2 issued, 3 cancelled. STLT_* are settlement flags, the fees
-- the rates copied at issue. CHG_CUST_ID keeps the previous customer after a change.
CREATE TABLE IF NOT EXISTS TRX_HIS (
	TRX_NO             VARCHAR(40)   NOT NULL PRIMARY KEY,
	CH_CD              VARCHAR(40)   NOT NULL,
	TRX_DIV_CD         VARCHAR(2)    DEFAULT '1',
	BUY_DIV_CD         VARCHAR(2),
	CUST_ID            VARCHAR(100),
	CHG_CUST_ID        VARCHAR(100),
	BUYER_NM           VARCHAR(100),
	EXT_ORDER_NO       VARCHAR(100),
	PAY_DIV_CD         VARCHAR(2),
	SEND_DIV_CD        VARCHAR(2)    DEFAULT '0',
	PAY_AMT            BIGINT        DEFAULT 0,
	GOODS_CNT          INT           DEFAULT 0,
	PAY_METHOD_CNT     INT           DEFAULT 0,
	TICKET_CNT         INT           DEFAULT 0,
	STAT_CD            VARCHAR(2)    DEFAULT '1',
	STLT_YN            CHAR(1),
	STLT_PROC_CNCL_YN  CHAR(1)       DEFAULT 'N',
	MONTH_STLT_YN      CHAR(1),
	CH_FEE             DECIMAL(5,2)  DEFAULT 0,
	BRND_FEE           DECIMAL(5,2)  DEFAULT 0,
	ISSUE_CNCL_APRV_NO VARCHAR(100),
	ISSUE_CNCL_DT      VARCHAR(8),
	ISSUE_CNCL_TM      VARCHAR(6),
	RTN_URL            VARCHAR(1000),
	BRWS_CONN_ID       VARCHAR(200),
	BRWS_CONN_YN       CHAR(1)       DEFAULT 'N',
	CONN_AGENT_INFO    VARCHAR(1000),
	TRX_DT             VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	TRX_TM             VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (CH_CD, CUST_ID),
	KEY (EXT_ORDER_NO)
) DEFAULT CHARSET=utf8mb4;

-- Goods lines of a transaction. EXT_ID/EXT_STG_YN: partner coupon link (updateExtChConnInfo).
CREATE TABLE IF NOT EXISTS TRX_GOODS_HIS (
	SEQ_NO      BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO      VARCHAR(40)   NOT NULL,
	CH_GOODS_CD VARCHAR(20)   NOT NULL,
	GOODS_NM    VARCHAR(200),
	GOODS_CNT   INT           DEFAULT 1,
	SALE_PRICE  BIGINT        DEFAULT 0,
	ETC_INFO    VARCHAR(1000),
	EXT_ID      VARCHAR(100),
	EXT_STG_YN  CHAR(1)       DEFAULT 'N',
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Book goods lines of a transaction.
CREATE TABLE IF NOT EXISTS TRX_BOOK_GOODS_HIS (
	SEQ_NO           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO           VARCHAR(40)  NOT NULL,
	CH_BOOK_GOODS_CD VARCHAR(20)  NOT NULL,
	BOOK_GOODS_NM    VARCHAR(200),
	GOODS_CNT        INT          DEFAULT 1,
	SALE_PRICE       BIGINT       DEFAULT 0,
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Recipients a transaction's tickets are sent to, per goods, book or deal line (the other two
-- codes stay ''), SEQ_NO is the recipient's number within the line. SEND_INFO/ETC_INFO are
-- stored encrypted where the code encrypts them.
CREATE TABLE IF NOT EXISTS TRX_SEND_HIS (
	HIS_NO           BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO           VARCHAR(40)   NOT NULL,
	CH_GOODS_CD      VARCHAR(20)   DEFAULT '',
	CH_BOOK_GOODS_CD VARCHAR(20)   DEFAULT '',
	CH_DEAL_GOODS_CD VARCHAR(20)   DEFAULT '',
	SEQ_NO           INT           DEFAULT 1,
	SEND_INFO        VARCHAR(500),
	RECV_INFO        VARCHAR(500),
	ETC_INFO         VARCHAR(1000),
	REG_DT           VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM           VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Receivers given with a transaction (same shape as TRX_SEND_HIS).
CREATE TABLE IF NOT EXISTS TRX_RECV_HIS (
	HIS_NO           BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO           VARCHAR(40)   NOT NULL,
	CH_GOODS_CD      VARCHAR(20)   DEFAULT '',
	CH_BOOK_GOODS_CD VARCHAR(20)   DEFAULT '',
	CH_DEAL_GOODS_CD VARCHAR(20)   DEFAULT '',
	SEQ_NO           INT           DEFAULT 1,
	RECV_INFO        VARCHAR(500),
	SEND_INFO        VARCHAR(500),
	ETC_INFO         VARCHAR(1000),
	REG_DT           VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM           VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Payments of a transaction. PAY_STAT 1 paid, 2 issued, 3 refunded.
CREATE TABLE IF NOT EXISTS TRX_PAY_HIS (
	SEQ_NO     BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO     VARCHAR(40)   NOT NULL,
	PAY_ID     VARCHAR(100),
	PAY_NO     VARCHAR(100),
	PAY_AMT    BIGINT        DEFAULT 0,
	PAY_STAT   VARCHAR(2)    DEFAULT '1',
	PAY_REQ_DT VARCHAR(8),
	PAY_REQ_TM VARCHAR(6),
	PAY_CMP_DT VARCHAR(8),
	PAY_CMP_TM VARCHAR(6),
	ERR_CD     VARCHAR(40),
	ERR_MSG    VARCHAR(1000),
	REG_DT     VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM     VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Issued goods tickets (coupons). TICKET_NO is a UUID without hyphens, AUTH_NO '8' + serial +
-- 4 random digits (goods.selectTicketAuthNo reads the last one), EXT_ISSUE_NO is the
-- encrypted PIN, PIN_NO the PIN as issued. STAT_CD 1 issued, 2 paused/cancelled, 3 used.
-- USE_NO is set per use.
CREATE TABLE IF NOT EXISTS TICKET_HIS (
	TICKET_NO         VARCHAR(40)   NOT NULL PRIMARY KEY,
	TRX_NO            VARCHAR(40)   NOT NULL,
	CH_GOODS_CD       VARCHAR(20)   NOT NULL,
	AUTH_NO           VARCHAR(20),
	EXT_ISSUE_NO      VARCHAR(200),
	PIN_NO            VARCHAR(100),
	PLF_ISSUE_NO      VARCHAR(100),
	CUST_ID           VARCHAR(100),
	STAT_CD           VARCHAR(2)    DEFAULT '1',
	GOODS_DIV_CD      VARCHAR(2),
	EXP_DT            VARCHAR(8),
	CNCL_EXP_DT       VARCHAR(8),
	SEND_DIV_CD       VARCHAR(2)    DEFAULT '0',
	SEND_INFO         VARCHAR(500),
	SEND_STAT_CD      VARCHAR(2)    DEFAULT '0',
	RETRY_CNT         INT           DEFAULT 0,
	SHORT_URL         VARCHAR(1000),
	ETC_INFO          VARCHAR(1000),
	DISP_YN           CHAR(1)       DEFAULT 'Y',
	USE_NO            VARCHAR(40),
	USE_DT            VARCHAR(8),
	USE_TM            VARCHAR(6),
	PRE_USE_DT        VARCHAR(8),
	PRE_USE_TM        VARCHAR(6),
	USE_CNCL_DT       VARCHAR(8),
	USE_CNCL_TM       VARCHAR(6),
	MCNT_ID           VARCHAR(20),
	STAMP_NO          VARCHAR(40),
	ISSUE_CNCL_DT     VARCHAR(8),
	ISSUE_CNCL_TM     VARCHAR(6),
	STLT_YN           CHAR(1),
	STLT_PROC_CNCL_YN CHAR(1)       DEFAULT 'N',
	MONTH_STLT_YN     CHAR(1),
	USE_STLT_YN       CHAR(1),
	MONTH_USE_STLT_YN CHAR(1),
	ISSUE_DT          VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISSUE_TM          VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TRX_NO),
	KEY (CUST_ID),
	KEY (EXT_ISSUE_NO),
	KEY (USE_NO),
	KEY (AUTH_NO)
) DEFAULT CHARSET=utf8mb4;

-- Issued books: one row per book sold, its tickets are in BOOK_TICKET_HIS. EXT_ISSUE_NO is
-- the book-level PIN (read as BOOK_PIN_NO / BOOK_ISSUE_EXT_ISSUE_NO), STAT_CD read as
-- ISSUE_STAT_CD next to ticket rows.
CREATE TABLE IF NOT EXISTS BOOK_ISSUE_HIS (
	BOOK_ISSUE_NO     VARCHAR(40)   NOT NULL PRIMARY KEY,
	TRX_NO            VARCHAR(40)   NOT NULL,
	CH_BOOK_GOODS_CD  VARCHAR(20)   NOT NULL,
	CUST_ID           VARCHAR(100),
	EXT_ISSUE_NO      VARCHAR(200),
	ISSUE_CNT         INT           DEFAULT 1,
	TICKET_CNT        INT           DEFAULT 0,
	USE_CNT           INT           DEFAULT 0,
	STAT_CD           VARCHAR(2)    DEFAULT '1',
	SEND_DIV_CD       VARCHAR(2)    DEFAULT '0',
	SEND_INFO         VARCHAR(500),
	SEND_STAT_CD      VARCHAR(2)    DEFAULT '0',
	RETRY_CNT         INT           DEFAULT 0,
	SHORT_URL         VARCHAR(1000),
	ETC_INFO          VARCHAR(1000),
	STLT_YN           CHAR(1),
	STLT_PROC_CNCL_YN CHAR(1)       DEFAULT 'N',
	MONTH_STLT_YN     CHAR(1),
	ISSUE_DT          VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISSUE_TM          VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TRX_NO),
	KEY (CUST_ID),
	KEY (EXT_ISSUE_NO)
) DEFAULT CHARSET=utf8mb4;

-- Tickets of issued books. AUTH_NO '7' + serial + 4 random digits
-- (books.selectBookTicketAuthNo reads the last one). ISSUE_ORDER points at BOOKS_DTL_INFO.
-- PIN_NO is the PIN as issued.
CREATE TABLE IF NOT EXISTS BOOK_TICKET_HIS (
	TICKET_NO         VARCHAR(40)   NOT NULL PRIMARY KEY,
	BOOK_ISSUE_NO     VARCHAR(40)   NOT NULL,
	TRX_NO            VARCHAR(40)   NOT NULL,
	CH_BOOK_GOODS_CD  VARCHAR(20)   NOT NULL,
	ISSUE_ORDER       INT,
	AUTH_NO           VARCHAR(20),
	EXT_ISSUE_NO      VARCHAR(200),
	PIN_NO            VARCHAR(100),
	PLF_ISSUE_NO      VARCHAR(100),
	CUST_ID           VARCHAR(100),
	STAT_CD           VARCHAR(2)    DEFAULT '1',
	GOODS_DIV_CD      VARCHAR(2),
	EXP_DT            VARCHAR(8),
	CNCL_EXP_DT       VARCHAR(8),
	DISP_YN           CHAR(1)       DEFAULT 'Y',
	EXT_ID            VARCHAR(100),
	EXT_STG_YN        CHAR(1)       DEFAULT 'N',
	USE_NO            VARCHAR(40),
	USE_DT            VARCHAR(8),
	USE_TM            VARCHAR(6),
	PRE_USE_DT        VARCHAR(8),
	PRE_USE_TM        VARCHAR(6),
	USE_CNCL_DT       VARCHAR(8),
	USE_CNCL_TM       VARCHAR(6),
	MCNT_ID           VARCHAR(20),
	STAMP_NO          VARCHAR(40),
	ISSUE_CNCL_DT     VARCHAR(8),
	ISSUE_CNCL_TM     VARCHAR(6),
	STLT_YN           CHAR(1),
	STLT_PROC_CNCL_YN CHAR(1)       DEFAULT 'N',
	MONTH_STLT_YN     CHAR(1),
	USE_STLT_YN       CHAR(1),
	MONTH_USE_STLT_YN CHAR(1),
	ISSUE_DT          VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISSUE_TM          VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (BOOK_ISSUE_NO),
	KEY (TRX_NO),
	KEY (EXT_ISSUE_NO),
	KEY (USE_NO),
	KEY (AUTH_NO)
) DEFAULT CHARSET=utf8mb4;

-- Issued deals: one row per deal of a transaction, its goods lines are in DEAL_TRX_GOODS_HIS.
CREATE TABLE IF NOT EXISTS DEAL_ISSUE_HIS (
	DEAL_ISSUE_NO     VARCHAR(40)   NOT NULL PRIMARY KEY,
	TRX_NO            VARCHAR(40)   NOT NULL,
	CH_DEAL_GOODS_CD  VARCHAR(20)   NOT NULL,
	CUST_ID           VARCHAR(100),
	EXT_DEAL_ISSUE_NO VARCHAR(100),
	PIN_NO            VARCHAR(200),
	ISSUE_CNT         INT           DEFAULT 0,
	TICKET_CNT        INT           DEFAULT 0,
	USE_CNT           INT           DEFAULT 0,
	STAT_CD           VARCHAR(2)    DEFAULT '1',
	SEND_DIV_CD       VARCHAR(2)    DEFAULT '0',
	SEND_INFO         VARCHAR(500),
	SEND_STAT_CD      VARCHAR(2)    DEFAULT '0',
	SHORT_URL         VARCHAR(1000),
	ETC_INFO          VARCHAR(1000),
	ISSUE_DT          VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISSUE_TM          VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TRX_NO),
	KEY (CUST_ID)
) DEFAULT CHARSET=utf8mb4;

-- One row per unit sold within a deal. TRX_DIV_CD 1 goods (CH_GOODS_CD a channel goods code,
-- TICKET_NO its ticket), 2 book (CH_GOODS_CD a book code, BOOK_ISSUE_NO its issue). USE_CNT is
-- read as DEAL_USE_CNT.
CREATE TABLE IF NOT EXISTS DEAL_TRX_GOODS_HIS (
	SEQ_NO           BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TRX_NO           VARCHAR(40)   NOT NULL,
	DEAL_ISSUE_NO    VARCHAR(40)   NOT NULL,
	CH_DEAL_GOODS_CD VARCHAR(20)   NOT NULL,
	CH_GOODS_CD      VARCHAR(20)   NOT NULL,
	TRX_DIV_CD       VARCHAR(2)    DEFAULT '1',
	DEAL_GOODS_NM    VARCHAR(200),
	GOODS_NM         VARCHAR(200),
	GOODS_CNT        INT           DEFAULT 1,
	TICKET_CNT       INT           DEFAULT 1,
	USE_CNT          INT           DEFAULT 0,
	SALES_PRICE      BIGINT        DEFAULT 0,
	DISP_YN          CHAR(1)       DEFAULT 'Y',
	TICKET_NO        VARCHAR(40),
	BOOK_ISSUE_NO    VARCHAR(40),
	KEY (TRX_NO),
	KEY (DEAL_ISSUE_NO),
	KEY (TICKET_NO),
	KEY (BOOK_ISSUE_NO)
) DEFAULT CHARSET=utf8mb4;

-- History of every ticket event (goods and book tickets): TRX_DIV_CD 1 issue, 3 use,
-- 4 cancel, 5 expiry extension..., USE_DIV_CD/USE_DIV_INFO say how and by whom.
CREATE TABLE IF NOT EXISTS USE_HIS (
	HIS_NO           BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TICKET_NO        VARCHAR(40)   NOT NULL,
	TRX_NO           VARCHAR(40),
	BOOK_ISSUE_NO    VARCHAR(40),
	CH_GOODS_CD      VARCHAR(20),
	CH_BOOK_GOODS_CD VARCHAR(20),
	TRX_DIV_CD       VARCHAR(2)    NOT NULL,
	USE_DIV_CD       VARCHAR(2),
	USE_DIV_INFO     VARCHAR(200),
	USE_AMT          BIGINT        DEFAULT 0,
	TRX_AFT_BAMT     BIGINT        DEFAULT 0,
	USE_NO           VARCHAR(40),
	MCNT_ID          VARCHAR(20),
	STAMP_NO         VARCHAR(40),
	TRX_DT           VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	TRX_TM           VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (TICKET_NO),
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Amount vouchers: balance of a customer per brand.
CREATE TABLE IF NOT EXISTS USE_PSBL_INFO (
	CUST_ID            VARCHAR(100) NOT NULL,
	BRND_ID            VARCHAR(20)  NOT NULL,
	CH_CD              VARCHAR(40),
	TOT_GIFT_AMT       BIGINT       DEFAULT 0,
	TOT_USE_PSBL_AMT   BIGINT       DEFAULT 0,
	TOT_USE_AMT        BIGINT       DEFAULT 0,
	TOT_ISSUE_CNCL_AMT BIGINT       DEFAULT 0,
	REG_DT             VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM             VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	PRIMARY KEY (CUST_ID, BRND_ID)
) DEFAULT CHARSET=utf8mb4;

-- Amount vouchers: what is left on each ticket. USE_STAT_CD 1 unused, 2 partly used, 3 used
-- up, 4 issue cancelled.
CREATE TABLE IF NOT EXISTS USE_PSBL_DTL (
	TICKET_NO    VARCHAR(40)  NOT NULL PRIMARY KEY,
	TRX_NO       VARCHAR(40),
	CUST_ID      VARCHAR(100),
	BRND_ID      VARCHAR(20),
	CH_CD        VARCHAR(40),
	GOODS_CD     VARCHAR(20),
	GIFT_AMT     BIGINT       DEFAULT 0,
	USE_PSBL_AMT BIGINT       DEFAULT 0,
	USE_CNT      INT          DEFAULT 0,
	USE_STAT_CD  VARCHAR(2)   DEFAULT '1',
	REG_DT       VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM       VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (CUST_ID, BRND_ID),
	KEY (TRX_NO)
) DEFAULT CHARSET=utf8mb4;

-- Amount vouchers: every movement on a ticket's balance, by approval number (APRV_NO).
-- TRX_DIV_CD 1 gift, 2 use, 3 issue cancel, 4 gift cancel, 5 use cancel.
CREATE TABLE IF NOT EXISTS USE_DTL (
	SEQ_NO             BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	APRV_NO            VARCHAR(100),
	TICKET_NO          VARCHAR(40),
	TRX_NO             VARCHAR(40),
	CUST_ID            VARCHAR(100),
	BRND_ID            VARCHAR(20),
	CH_CD              VARCHAR(40),
	GOODS_CD           VARCHAR(20),
	TRX_DIV_CD         VARCHAR(2)    NOT NULL,
	TRX_AMT            BIGINT        DEFAULT 0,
	USE_AMT            BIGINT        DEFAULT 0,
	CNCL_AMT           BIGINT        DEFAULT 0,
	TRX_AFT_BAMT       BIGINT        DEFAULT 0,
	TRX_CTNT           VARCHAR(200),
	ISSUE_CNCL_APRV_NO VARCHAR(100),
	MCNT_ID            VARCHAR(20),
	STAMP_NO           VARCHAR(40),
	STAT_CD            VARCHAR(2),
	TRX_DT             VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	TRX_TM             VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (APRV_NO),
	KEY (TICKET_NO),
	KEY (CUST_ID, BRND_ID)
) DEFAULT CHARSET=utf8mb4;

-- Number sequences by SEQ_DIV_CD (1 channel goods codes, 5 PIN management numbers, ...).
-- getSeqNoInfo: INSERT ... ON DUPLICATE KEY UPDATE SEQ_NO = LAST_INSERT_ID(SEQ_NO + 1), then
-- reads LAST_INSERT_ID() into SEQ_NO.
CREATE TABLE IF NOT EXISTS SEQ_INFO (
	SEQ_DIV_CD VARCHAR(10) NOT NULL PRIMARY KEY,
	SEQ_NO     BIGINT      DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- PINs bought from suppliers (dist.insertGoodsPinInfo), by PIN_MNG_NO ('PN' + yyMMdd + number)
-- and registration round REG_ROUND. PIN_STAT_CD 1 registered, 2 moved to channel goods,
-- 3 extracted (sold B2B, with EXTAT_NO and SUPY_PRICE). PIN_NO is encrypted.
CREATE TABLE IF NOT EXISTS GOODS_PIN_INFO (
	SEQ_NO        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PIN_MNG_NO    VARCHAR(20)  NOT NULL,
	REG_ROUND     INT          DEFAULT 1,
	GOODS_CD      VARCHAR(20)  NOT NULL,
	PIN_NO        VARCHAR(200) NOT NULL,
	PIN_STAT_CD   VARCHAR(2)   DEFAULT '1',
	SUPY_CD       VARCHAR(20),
	PURC_PRICE    BIGINT,
	SUPY_PRICE    BIGINT,
	EXPIRE_DIV_CD VARCHAR(2),
	EXPIRE_DT     VARCHAR(8),
	CH_CD         VARCHAR(40),
	EXTAT_NO      VARCHAR(100),
	PROC_DT       VARCHAR(8),
	PROC_TM       VARCHAR(6),
	REG_ID        VARCHAR(100),
	REG_DT        VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM        VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	UNIQUE KEY (PIN_NO),
	KEY (GOODS_CD, PIN_MNG_NO, REG_ROUND)
) DEFAULT CHARSET=utf8mb4;

-- PIN upload requests (dist.insertGoodsPinUpdAppInfo): a CSV file at FILE_PATH to be loaded
-- into GOODS_PIN_INFO. PROC_STAT_CD 1 requested, PROC_CNT/FAIL_CNT/ERR_MSG report the load.
CREATE TABLE IF NOT EXISTS GOODS_PIN_APP_INFO (
	PIN_MNG_NO    VARCHAR(20)   NOT NULL,
	REG_ROUND     INT           NOT NULL,
	GOODS_CD      VARCHAR(20)   NOT NULL,
	CH_CD         VARCHAR(40),
	CH_GOODS_CD   VARCHAR(20),
	PURC_PRICE    BIGINT,
	EXPIRE_DIV_CD VARCHAR(2),
	EXPIRE_DT     VARCHAR(8),
	FILE_PATH     VARCHAR(1000),
	PROC_STAT_CD  VARCHAR(2)    DEFAULT '1',
	PROC_CNT      INT           DEFAULT 0,
	FAIL_CNT      INT           DEFAULT 0,
	ERR_MSG       VARCHAR(1000),
	SUPY_CD       VARCHAR(20),
	SUPY_NM       VARCHAR(100),
	REG_ID        VARCHAR(100),
	REG_DT        VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM        VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	PRIMARY KEY (PIN_MNG_NO, REG_ROUND)
) DEFAULT CHARSET=utf8mb4;

-- PINs ready to be issued by a channel goods (GOODS_CD holds the CH_GOODS_CD, BOOK_GOODS_CD the
-- book when issued in one). ISSUE_YN Y once issued, PIN_STAT is the paper coupon state
-- (3 QC passed). common.selectOrganPinNoInfo / generatePinNo take the next unissued one.
CREATE TABLE IF NOT EXISTS ORGAN_PIN_INFO (
	SEQ_NO        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CH_CD         VARCHAR(40)  NOT NULL,
	GOODS_CD      VARCHAR(20)  NOT NULL,
	BOOK_GOODS_CD VARCHAR(20),
	PIN_NO        VARCHAR(200) NOT NULL,
	PIN_MNG_NO    VARCHAR(20),
	REG_ROUND     INT,
	ISSUE_YN      CHAR(1)      DEFAULT 'N',
	ISSUE_PROC_DT VARCHAR(8),
	ISSUE_PROC_TM VARCHAR(6),
	PIN_STAT      VARCHAR(2)   DEFAULT '1',
	ETC_INFO      VARCHAR(1000),
	REG_ID        VARCHAR(100),
	REG_DT        VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM        VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (CH_CD, GOODS_CD, ISSUE_YN),
	KEY (PIN_NO)
) DEFAULT CHARSET=utf8mb4;

-- PINs generated here (common.getPinNo, goods.getPinNo), kept to refuse duplicates.
CREATE TABLE IF NOT EXISTS PIN_ISSUE_HIS (
	PIN_NO   VARCHAR(200) NOT NULL PRIMARY KEY,
	ISSUE_DT VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	ISSUE_TM VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
) DEFAULT CHARSET=utf8mb4;

-- Large (bulk) issue requests (dist.insertLargeIssueInfo, SEQ_NO is read back after the insert,
-- and is the REQ_NO of download 32).
CREATE TABLE IF NOT EXISTS LARGE_ISSUE_INFO (
	SEQ_NO             BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CH_CD              VARCHAR(40),
	BRND_ID            VARCHAR(20),
	GOODS_CD           VARCHAR(20),
	GOODS_DIV_CD       VARCHAR(2),
	LARGE_ISSUE_NM     VARCHAR(200),
	LARGE_ISSUE_DIV_CD VARCHAR(2),
	STAT_CD            VARCHAR(2)   DEFAULT '1',
	TOT_CNT            INT          DEFAULT 0,
	TOT_AMT            BIGINT       DEFAULT 0,
	TOT_SUCES_CNT      INT          DEFAULT 0,
	TOT_FAIL_CNT       INT          DEFAULT 0,
	PROC_DIV_CD        VARCHAR(2),
	RESRV_DTTM         VARCHAR(14),
	SEND_YN            CHAR(1)      DEFAULT 'N',
	SEND_DIV_CD        VARCHAR(2)   DEFAULT '0',
	REG_ID             VARCHAR(100),
	REG_DT             VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM             VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
) DEFAULT CHARSET=utf8mb4;

-- One row per PIN of a large issue request (SEQ_NO), ISSUE_NO is the row's own number.
CREATE TABLE IF NOT EXISTS LARGE_ISSUE_DTL_INFO (
	ISSUE_NO     BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SEQ_NO       BIGINT        NOT NULL,
	CH_CD        VARCHAR(40),
	GOODS_CD     VARCHAR(20),
	PIN_NO       VARCHAR(200),
	SALES_AMT    BIGINT        DEFAULT 0,
	PROC_STAT_CD VARCHAR(2)    DEFAULT '1',
	TRX_NO       VARCHAR(40),
	TICKET_NO    VARCHAR(40),
	ERR_MSG      VARCHAR(1000),
	REG_DT       VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM       VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (SEQ_NO),
	KEY (CH_CD, PIN_NO)
) DEFAULT CHARSET=utf8mb4;

-- File download requests (download.insertDownloadHis, DOWNLOAD_NO is read back). QUERY_DATA is
-- the SQL a batch runs to make the file.
CREATE TABLE IF NOT EXISTS DOWNLOAD_HIS (
	DOWNLOAD_NO     BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DOWNLOAD_DIV_CD VARCHAR(2)    NOT NULL,
	FILE_DIV_CD     VARCHAR(2),
	QUERY_DATA      TEXT,
	PROC_STAT_CD    VARCHAR(2)    DEFAULT '1',
	DOWNLOAD_CNT    INT           DEFAULT 0,
	DOWNLOAD_URL    VARCHAR(1000),
	PROC_ST_DT      VARCHAR(8),
	PROC_ST_TM      VARCHAR(6),
	PROC_EN_DT      VARCHAR(8),
	PROC_EN_TM      VARCHAR(6),
	PROC_RSLT_CTNT  VARCHAR(1000),
	REG_ID          VARCHAR(100),
	REG_DT          VARCHAR(8)    DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM          VARCHAR(6)    DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
) DEFAULT CHARSET=utf8mb4;

-- Mobile number authentication codes sent by SMS. AUTH_STAT_CD 1 sent, 2 confirmed, 9 failed.
CREATE TABLE IF NOT EXISTS AUTH_HIS (
	SEQ_NO       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CH_CD        VARCHAR(40),
	MOBL_NO      VARCHAR(40),
	AUTH_DIV_CD  VARCHAR(2),
	AUTH_NO      VARCHAR(10),
	AUTH_STAT_CD VARCHAR(2)   DEFAULT '1',
	REG_DT       VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM       VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (MOBL_NO, AUTH_DIV_CD)
) DEFAULT CHARSET=utf8mb4;

-- Delivery orders of goods sent by post. ORDER_NO is the TRX_NO when made with a transaction,
-- ORDER_STAT 1 ordered, 2 issued, 3 cancelled.
CREATE TABLE IF NOT EXISTS DLVY_ORDER_INFO (
	DLVY_NO       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ORDER_NO      VARCHAR(40),
	SEQ_NO        INT,
	CH_CD         VARCHAR(40),
	CUST_ID       VARCHAR(100),
	BRND_ID       VARCHAR(20),
	GOODS_CD      VARCHAR(20),
	AORDER_NM     VARCHAR(100),
	AORDER_TEL_NO VARCHAR(40),
	RECVER_NM     VARCHAR(100),
	RECVER_TEL_NO VARCHAR(40),
	POST_NO       VARCHAR(10),
	ADDR          VARCHAR(500),
	ORDER_STAT    VARCHAR(2)   DEFAULT '1',
	REG_DT        VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM        VARCHAR(6)   DEFAULT (DATE_FORMAT(NOW(), '%H%i%s')),
	KEY (ORDER_NO)
) DEFAULT CHARSET=utf8mb4;

-- Goods of a delivery order.
CREATE TABLE IF NOT EXISTS DLVY_GOODS_INFO (
	ORDER_NO VARCHAR(40) NOT NULL,
	GOODS_CD VARCHAR(20) NOT NULL,
	REG_DT   VARCHAR(8)  DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	KEY (ORDER_NO)
) DEFAULT CHARSET=utf8mb4;

-- Options chosen for a delivery order.
CREATE TABLE IF NOT EXISTS DLVY_OPT_INFO (
	HIS_NO   BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ORDER_NO VARCHAR(40),
	SEQ_NO   INT,
	CH_CD    VARCHAR(40),
	CUST_ID  VARCHAR(100),
	BRND_ID  VARCHAR(20),
	GOODS_CD VARCHAR(20),
	OPTN_CD  VARCHAR(20),
	OPTN_VAL VARCHAR(100),
	REG_DT   VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	KEY (ORDER_NO)
) DEFAULT CHARSET=utf8mb4;

-- Short URLs: SHORT_URL is the id (murmur3 hash of the long URL), EXP_TIMES a
-- yyyyMMddHHmmss limit when EXP_DES_YN is 'Y'.
CREATE TABLE IF NOT EXISTS SHORT_URL_INFO (
	SHORT_URL  VARCHAR(40) NOT NULL PRIMARY KEY,
	LONG_URL   TEXT        NOT NULL,
	EXP_DES_YN CHAR(1)     DEFAULT 'N',
	EXP_TIMES  BIGINT      DEFAULT 0,
	REG_DT     VARCHAR(8)  DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d')),
	REG_TM     VARCHAR(6)  DEFAULT (DATE_FORMAT(NOW(), '%H%i%s'))
) DEFAULT CHARSET=utf8mb4;

-- E-mail templates by send id, SUBJECT/CONTENTS hold the variables EmailService fills in.
-- RECV_MAIL is the default recipient.
CREATE TABLE IF NOT EXISTS EMAIL_SEND_INFO (
	SEND_ID   VARCHAR(50)  NOT NULL PRIMARY KEY,
	DIV_CD    VARCHAR(2),
	SUBJECT   VARCHAR(500),
	CONTENTS  TEXT,
	SEND_MAIL VARCHAR(200),
	SEND_NAME VARCHAR(100),
	RECV_MAIL VARCHAR(200)
) DEFAULT CHARSET=utf8mb4;

-- Addresses that must not be mailed (email.selectBlockEmailCount).
CREATE TABLE IF NOT EXISTS EMAIL_BLOCK_INFO (
	EML_ADR VARCHAR(200) NOT NULL PRIMARY KEY,
	REG_DT  VARCHAR(8)   DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d'))
) DEFAULT CHARSET=utf8mb4;
