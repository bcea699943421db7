-- The schema of the tenant keyspace grd, applied by bin/cassandra.sh.
CREATE KEYSPACE IF NOT EXISTS grd WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TYPE IF NOT EXISTS grd.failure_reason (code text, message text);

CREATE TABLE IF NOT EXISTS grd.flow_types_config (
	code text PRIMARY KEY, parent text, file_type text, header_lines text, footer_lines text,
	schema_struct text, row_tag text, xsd text, process text, for_test boolean);

CREATE TABLE IF NOT EXISTS grd.file_processing_status (
	code text PRIMARY KEY, status text, file_name text, file_seq bigint, creation_date timestamp,
	failure_reason frozen<failure_reason>);

-- ParamBean: the params values name a parameter, p_values hold its values.
CREATE TABLE IF NOT EXISTS grd.config_table (
	type_flux text, family text, params frozen<map<text, text>>, p_values map<text, text>,
	PRIMARY KEY (type_flux, family, params));

CREATE TABLE IF NOT EXISTS grd.pdla_gaz (
	pdla_id text PRIMARY KEY, numero_pdl text, frequence_rlv text, nombre_roue int, nature_gaz text,
	code_matricule text, date_theoric_rlv date, car text);

CREATE TABLE IF NOT EXISTS grd.contrat (
	contrat_id text PRIMARY KEY, pdl text, start_date date, end_date date, billing_cycle text,
	adif_recu boolean);

CREATE TABLE IF NOT EXISTS grd.calendrier_releve_facturation (
	pdla_id text, date_theoric_rlv date, facturable text, a_estimer text, rythme_facturation text,
	rythme_releve text, type_compteur text, energie text,
	PRIMARY KEY (pdla_id, date_theoric_rlv));

CREATE TABLE IF NOT EXISTS grd.releve_gaz (
	pdla_id text, rlv_date date, rlv_type text, rlv_id text, category_primaire text, rlv_reason text,
	rlv_statut text, created timestamp, publication_date date, consumption_period_start_date date,
	consumption_period_end_date date, consumption_period_start_index bigint,
	consumption_period_end_index bigint, consumption_period_consumed_volume bigint,
	consumption_period_consumed_energy bigint, consumption_period_end_index_qualification text,
	invoice_id text, grd_request_number text, gaz_nature text, grd_mapping_energy_unit text,
	zero_index_indicator text, meter_type text, meter_serial_number text, counter_wheels_number int,
	PRIMARY KEY (pdla_id, rlv_date, rlv_type, rlv_id));
