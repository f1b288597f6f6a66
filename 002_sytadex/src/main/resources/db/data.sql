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
