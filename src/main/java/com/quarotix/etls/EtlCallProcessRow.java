/*
 * Runs a KIE process once per row through a Spark map. Each row gets a fresh stateless session
 * from one KieBase, with the input params as the REQ_RESP_KEY global and the row stored under
 * "row". Each output row is whatever the process left under "row", so output rows must keep the
 * source schema. The persisted result becomes this step's source and output. A null source is only
 * warned about, and the null source is then recorded as output.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.quarotix.premediation.helpers.DroolsHelper;

import java.util.Arrays;
import java.util.Map;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.kie.api.KieBase;
import org.kie.api.command.Command;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.command.CommandFactory;

public class EtlCallProcessRow extends Etl {

	/**
	 * Required; process() throws if it is null or empty.
	 */
	private String processId;

	public EtlCallProcessRow(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {

		log.debug("start process etl EtlCallProcessRow process id : "+processId);

		if(Strings.isNullOrEmpty(processId)){
			throw new Exception(" Process id can not be null or empty ");
		}

		Dataset<Row> datasetSource = getDatasetSource();

		if(datasetSource != null){
			if(!Strings.isNullOrEmpty(getFilters())){
				datasetSource = datasetSource.filter(getFilters());
			}

			// The lambda below captures kBase and this step, so both are serialized with the Spark
			// tasks.
			KieBase kBase = DroolsHelper.getKieContainer().getKieBase();

			// The encoder reuses the input schema, so any row the process returns must match it.
			datasetSource = datasetSource.map((MapFunction<Row, Row>) row -> (mapFunction(kBase, row)),
					RowEncoder.apply(datasetSource.schema()));

			// Persisting keeps later actions and steps from running the process again for every
			// row.
			Dataset<Row> result = datasetSource.persist();
			getOutPutParams().put(EtlConstants.DATASET_KEY, result);
			setDatasetSource(result);

			if(log.isDebugEnabled()){
				result.show(false);
			}

		}else{
			log.warn(" dataset source null ");
		}
		log.debug("end process etl EtlCallProcessRow process id : "+processId);

		// Only has an effect on the null-source path, where it records the null source as the
		// output dataset.
		getOutPutParams().putIfAbsent(EtlConstants.DATASET_KEY, getDatasetSource());

		return StatusEnum.SUCCESS;
	}

	// Runs the process on a single row; the process may replace the "row" entry with the transformed row
	private Row mapFunction(KieBase kbase, Row row) {
		StatelessKieSession kieSession = kbase.newStatelessKieSession();
		// Each call overwrites "row" in the shared input params map, and the result is read back
		// from that map after the process runs.
		Map<String, Object> params = getInputParams();

		params.put("row",row);

		Command c = CommandFactory.newSetGlobal(EtlConstants.REQ_RESP_KEY,params);
		Command c1 = CommandFactory.newStartProcess(processId);
		Command c0 = CommandFactory.newInsert(row);

		if(kieSession!=null){
			// Batch order: set the global, insert the row, then start the process.
			kieSession.execute(CommandFactory.newBatchExecution(Arrays.asList(c,c0,c1)));
		}else{
			log.fatal("kieSession is null ");
		}

		// If the process removed "row", the original row is returned unchanged.
		return  (Row) params.getOrDefault("row",row);
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}


}
