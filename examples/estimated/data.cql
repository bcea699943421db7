-- One pair to estimate on 2026-06-01: a calendar row a_estimer 'O', a billed reading that ends
-- before it, and the PDL's annual reference consumption (car, kWh).
INSERT INTO grd.calendrier_releve_facturation (pdla_id, date_theoric_rlv, a_estimer, facturable)
VALUES ('PDL0100', '2026-06-01', 'O', 'O');
INSERT INTO grd.releve_gaz (pdla_id, rlv_date, rlv_type, rlv_id, rlv_statut, consumption_period_end_date, consumption_period_end_index)
VALUES ('PDL0100', '2026-04-01', 'R', '1', 'FACTURE', '2026-04-01', 1200);
INSERT INTO grd.pdla_gaz (pdla_id, car) VALUES ('PDL0100', '11200');
