-- The READINGS flow: a CSV of gas readings (1 header line, 1 footer line) stored in grd.releve_gaz.
INSERT INTO grd.flow_types_config (code, file_type, header_lines, footer_lines, schema_struct, process, for_test)
VALUES ('READINGS', 'csv', '1', '1',
 '{"type":"struct","fields":[
   {"name":"pdla_id","type":"string","nullable":true,"metadata":{}},
   {"name":"rlv_date","type":"string","nullable":true,"metadata":{}},
   {"name":"rlv_type","type":"string","nullable":true,"metadata":{}},
   {"name":"rlv_id","type":"string","nullable":true,"metadata":{}},
   {"name":"rlv_statut","type":"string","nullable":true,"metadata":{}},
   {"name":"consumption_period_end_date","type":"string","nullable":true,"metadata":{}},
   {"name":"consumption_period_end_index","type":"long","nullable":true,"metadata":{}},
   {"name":"line_id","type":"long","nullable":true,"metadata":{}}]}',
 '{"className": "com.quarotix.etls.EtlStore", "etl-name": "store-readings", "method": "chain",
   "inputs": {}, "columnsToDrop": "line_id",
   "options": {"keyspace": "grd", "table": "releve_gaz"}}',
 false);
-- config_table: rlv_date and consumption_period_end_date are yyyyMMdd dates.
INSERT INTO grd.config_table (type_flux, family, params, p_values)
VALUES ('READINGS', 'DATE_FIELDS', {'name': 'ALL'}, {'1': 'rlv_date', '2': 'consumption_period_end_date'});
INSERT INTO grd.config_table (type_flux, family, params, p_values)
VALUES ('READINGS', 'DATE_FIELD', {'name': 'rlv_date'}, {'format': 'yyyyMMdd'});
INSERT INTO grd.config_table (type_flux, family, params, p_values)
VALUES ('READINGS', 'DATE_FIELD', {'name': 'consumption_period_end_date'}, {'format': 'yyyyMMdd'});
-- The status row that each processed file updates.
INSERT INTO grd.file_processing_status (code, status) VALUES ('READINGS', 'NEW');
