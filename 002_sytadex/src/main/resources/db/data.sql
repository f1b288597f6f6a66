-- Rows no job can create, inserted only when missing.
-- The demo channel: active (status 1) from 20240101 with no end, no sending, no short URLs,
-- a PG service code for payments, and one IP row allowing any address (checkIp refuses a
-- channel without IP rows when inbound.oper.yn is N).
INSERT IGNORE INTO CH_INFO (CH_CD, CH_NM, CH_DIV_CD, CH_STAT_CD, ST_DT, EN_DT, SEND_YN, SEND_DIV_CD,
	SHORT_URL_YN, LARGE_SHORT_URL_YN, BRWS_DUP_PERM_YN, PAY_CD, SUB_DIR, REG_ID)
VALUES ('DEMOCH', 'Demo channel', '1', '1', '20240101', '29991231', 'N', '0',
	'N', 'N', 'N', 'DEMOSITE', 'voucher', 'SYSTEM');

INSERT IGNORE INTO CH_IP_INFO (CH_CD, IP_ADDR, IP_PERM_DIV_CD, IP_DESC)
VALUES ('DEMOCH', 'ANY', '1', 'SYSTEM');

-- The stubs' demo agent (brands V000001....): script key DEMOSCKEY gives the server key and
-- client credentials that stamp authentication (CommonService.getBrndSvrKey) sends.
INSERT IGNORE INTO AGT_INFO (AGT_ID, SC_KEY, SVR_KEY, CLIENT_ID, SECRET_KEY)
VALUES ('V000001', 'DEMOSCKEY', 'DEMOKEY0001', 'demo-client', 'demo-secret');

-- The stubs' demo brand V0000010001, as GoodsService.insertBrandInfo stores a platform brand
-- (a brand, no settlement, displayed, no return URL).
INSERT IGNORE INTO BRND_INFO (BRND_ID, BRND_NM, DIV_CD, IMG_URL, ADDR, TEL_NO, STLT_TARGET_YN, DISP_YN, REG_ID)
VALUES ('V0000010001', 'Demo Brand', '1', '', '', '', 'N', 'Y', 'SYSTEM');

-- E-mail templates (/voucher/send/email): DEMO-MAIL (HTML, fills ${name} and ${code}) and
-- ADM-INQUIRY-SEND (text, always to its RECV_MAIL), and one blocked address.
INSERT IGNORE INTO EMAIL_SEND_INFO (SEND_ID, DIV_CD, SUBJECT, CONTENTS, SEND_MAIL, SEND_NAME, RECV_MAIL)
VALUES ('DEMO-MAIL', 'H', 'Hello ${name}', '<p>Your code is ${code}.</p>', 'noreply@demo.test', 'Demo', 'admin@demo.test'),
	('ADM-INQUIRY-SEND', 'T', 'Inquiry from ${name}', '${contents}', 'noreply@demo.test', 'Demo', 'admin@demo.test');
INSERT IGNORE INTO EMAIL_BLOCK_INFO (EML_ADR) VALUES ('blocked@demo.test');

-- Demo paper coupon serials of DEMOCH (kept as printed, not encrypted, and no job registers them),
-- before QC (PIN_STAT 2), each issuing the demo coupon book B0000000001 (a GOODS_CD with a V
-- marks a book serial).
INSERT INTO ORGAN_PIN_INFO (CH_CD, GOODS_CD, BOOK_GOODS_CD, PIN_NO, PIN_STAT, REG_ID)
SELECT 'DEMOCH', 'VB0000000001', 'B0000000001', S.PIN_NO, '2', 'SYSTEM'
  FROM (SELECT 'PAPER00001' AS PIN_NO UNION ALL SELECT 'PAPER00002' UNION ALL SELECT 'PAPER00003') S
 WHERE NOT EXISTS (SELECT 1 FROM ORGAN_PIN_INFO O WHERE O.PIN_NO = S.PIN_NO);

-- A demo coupon book of DEMOCH (no job creates books): B0000000001 bundles two demo goods
-- (GOODS_DIV_CD 1, one ticket each, PINs made here, valid until 29991231), both permitted in the
-- channel, with one option.
INSERT IGNORE INTO GOODS_INFO (GOODS_CD, BRND_ID, GOODS_NM, GOODS_DIV_CD, GOODS_KIND_CD, GOODS_USE_CD,
	GOODS_PRICE, DISP_BRND_NM, EXPIRE_DIV_CD, EXPIRE_DT, GOODS_DESC, PIN_NO_CRTE_DIV_CD, REG_ID)
VALUES ('BKG0000001', 'V0000010001', 'Demo book coffee', '1', '1', '1', 5000, 'Demo brand', '3', '29991231',
	'A coffee of the demo coupon book', '1', 'SYSTEM'),
	('BKG0000002', 'V0000010001', 'Demo book cake', '1', '1', '1', 5000, 'Demo brand', '3', '29991231',
	'A cake of the demo coupon book', '1', 'SYSTEM');

INSERT IGNORE INTO CH_PRMS_GOODS_INFO (CH_CD, GOODS_CD) VALUES ('DEMOCH', 'BKG0000001'), ('DEMOCH', 'BKG0000002');

INSERT IGNORE INTO BOOKS_INFO (CH_BOOK_GOODS_CD, CH_CD, BOOK_GOODS_NM, BOOK_GOODS_DESC, BOOK_USE_NOTI, DC_RATE,
	SALES_PRICE, SALES_ST_DT, SALES_EN_DT, GOODS_DIV_CD, GOODS_CNT)
VALUES ('B0000000001', 'DEMOCH', 'Demo coupon book', 'A coffee and a cake', 'Show a ticket at the counter', 10,
	9000, '20240101', '29991231', '1', 2);

INSERT IGNORE INTO BOOKS_DTL_INFO (CH_BOOK_GOODS_CD, ISSUE_ORDER, GOODS_CD)
VALUES ('B0000000001', 1, 'BKG0000001'), ('B0000000001', 2, 'BKG0000002');

INSERT IGNORE INTO GOODS_OPT_INFO (GOODS_CD, OPTN_CD, OPTN_NM) VALUES ('B0000000001', 'SIZE', 'Size');
INSERT IGNORE INTO GOODS_OPT_DTL_INFO (GOODS_CD, OPTN_CD, OPTN_VAL) VALUES ('B0000000001', 'SIZE', 'Regular');

-- Demo deals of DEMOCH (no job creates deals): DL0000000001 without a sales limit, shown on the
-- main page with one extra image, sells the demo channel goods G00010100001 and the demo book
-- B0000000001; DL0000000002, limited to 5 sold, sells G00010100001. A deal's contents must name
-- its goods, so G00010100001 (goods DLG0000001 of the demo brand, permitted in the channel, PINs
-- made here, valid until 29991231) is demo data too.
INSERT IGNORE INTO GOODS_INFO (GOODS_CD, BRND_ID, GOODS_NM, GOODS_DIV_CD, GOODS_KIND_CD, GOODS_USE_CD,
	GOODS_PRICE, DISP_BRND_NM, EXPIRE_DIV_CD, EXPIRE_DT, GOODS_DESC, PIN_NO_CRTE_DIV_CD, REG_ID)
VALUES ('DLG0000001', 'V0000010001', 'Demo deal coffee', '1', '1', '1', 5000, 'Demo brand', '3', '29991231',
	'A coffee of the demo deals', '1', 'SYSTEM');

INSERT IGNORE INTO CH_PRMS_GOODS_INFO (CH_CD, GOODS_CD) VALUES ('DEMOCH', 'DLG0000001');

INSERT IGNORE INTO CH_GOODS_INFO (CH_GOODS_CD, CH_CD, GOODS_CD, SALES_PRICE, SALES_ST_DT, SALES_EN_DT, REG_ID)
VALUES ('G00010100001', 'DEMOCH', 'DLG0000001', 5000, '20240101', '29991231', 'SYSTEM');

INSERT IGNORE INTO DEAL_GOODS_INFO (CH_DEAL_GOODS_CD, CH_CD, DEAL_GOODS_NM, DEAL_GOODS_ETC_NM, DEAL_KIND_CD, DC_RATE,
	LOW_PRICE_WON, SALES_PRICE_WON, IMG_URL, MAIN_IMG_URL, GOODS_DESC, NOTE, MAIN_YN, DISP_ORDER, DEAL_GOODS_CNT,
	SALES_ST_DT, SALES_EN_DT)
VALUES ('DL0000000001', 'DEMOCH', 'Demo deal', 'Coffee for less', '1', 20, 5000, 4000, 'http://img/deal1.png',
	'http://img/deal1-main.png', 'A coffee of the demo brand', 'One coffee a ticket', 'Y', 1, NULL,
	'20240101000000', '29991231235959'),
	('DL0000000002', 'DEMOCH', 'Demo limited deal', 'Only five', '1', 20, 5000, 4000, 'http://img/deal2.png',
	NULL, 'A coffee of the demo brand', 'At most five sold', 'N', 2, 5, '20240101000000', '29991231235959');

INSERT IGNORE INTO DEAL_GOODS_DTL_INFO (CH_DEAL_GOODS_CD, GOODS_CD, GBN, DISP_ORDER)
VALUES ('DL0000000001', 'G00010100001', '1', 1), ('DL0000000001', 'B0000000001', '2', 2),
	('DL0000000002', 'G00010100001', '1', 1);

INSERT INTO GOODS_IMG_INFO (GOODS_CD, GOODS_DIV_CD, IMG_DIV_CD, IMG_URL)
SELECT 'DL0000000001', '3', '2', 'http://img/deal1-more.png' FROM DUAL
 WHERE NOT EXISTS (SELECT 1 FROM GOODS_IMG_INFO WHERE GOODS_CD = 'DL0000000001' AND IMG_DIV_CD = '2');
