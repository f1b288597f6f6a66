-- Rows no job can create, inserted only when missing. They match stubs/server's stubs-data.json.
INSERT IGNORE INTO CLIENT_INFO (CLIENT_ID, SECRET, CLIENT_NM, CLIENT_DIV_CD, CLIENT_TYP_CD, CLIENT_LINK_INFO)
VALUES ('demo-client', 'demo-secret', 'Demo client', 'C', '01', '');

INSERT IGNORE INTO FUNC_CLIENT_INFO (FUNC_CD, CLIENT_ID) VALUES
	('FSC', 'demo-client'), ('FSR', 'demo-client'), ('FRT', 'demo-client'), ('FCC', 'demo-client'),
	('FCS', 'demo-client'), ('FPT', 'demo-client'), ('FCM', 'demo-client'), ('FCO', 'demo-client');
