-- Sample KDB: the road names the sample GDB's links carry, and for a KDB check the rule
-- registry (PL/SQL rules only: no Java rule runs on a KDB) and the check parameters.
INSERT INTO RD_NAME(NAME_ID, NAME_GROUPID, LANG_CODE, NAME, NAME_PHONETIC, SRC_FLAG, ROAD_TYPE, ADMIN_ID, CODE_TYPE, ROUTE_ID) VALUES
 (1001, 100, 'CHI', '长安街', 'Chang An Jie', 0, 1, 110000, 0, 0),
 (1002, 100, 'ENG', 'Chang''an Avenue', NULL, 0, 1, 110000, 0, 0);

INSERT INTO M_PARAMETER(NAME, PARAMETER) VALUES('REGION_INFO', 'ML');
INSERT INTO NI_VAL_RULE(RULE_ID, LOGMSG, ACCESSOR_TYPE, ACCESSOR_NAME, STATUS, APP_FLAG) VALUES('KDB90001', 'run by the PL/SQL side', 'PLSQL', 'GLM_VALIDATION.KDB90001', 'E', 'G');
