/*
 * Runs a KIE process once per row through a Spark flatMap, so each input row can yield zero, one
 * or many output rows. For each row, a fresh stateless session receives the input params as the
 * REQ_RESP_KEY global, with the row under "row" and a new empty list under "rows". The process
 * fills that list with the rows to emit. The output schema comes from the "schema" JSON param if
 * present, otherwise from a schema kept from an earlier run or from the source. The persisted
 * result becomes this step's source and output.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.quarotix.premediation.helpers.DatasetHelpers;
import com.quarotix.premediation.helpers.DroolsHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.StructType;
import org.kie.api.KieBase;
import org.kie.api.command.Command;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.command.CommandFactory;

public class EtlCallProcessRows extends Etl implements Serializable{

	private String processId;
	/**
	 * Kept between runs: once it is taken from a source, later runs keep it unless a "schema"
	 * param overrides it.
	 */
	private StructType schema;

	public EtlCallProcessRows(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		if(Strings.isNullOrEmpty(processId)){
			throw new Exception(" Process id can not be null or empty ");
		}

		Dataset<Row> datasetSource = getDatasetSource();

		if(datasetSource != null){
			if(!Strings.isNullOrEmpty(getFilters())){
				datasetSource = datasetSource.filter(getFilters());
			}
			
			// Null only before the first run that has a source.
			if(schema == null)	
				schema = datasetSource.schema();
			
			// The JSON schema takes priority, so rows added by the process must match it rather
			// than the source schema.
			if(getInputParams().containsKey("schema")) {
				schema = DatasetHelpers.createSchemaFromJson(getInputParams().get("schema"));
			}
			
			KieBase kBase = DroolsHelper.getKieContainer().getKieBase();
			datasetSource = datasetSource.flatMap((FlatMapFunction<Row, Row>) row -> (flatMapFunction(kBase, row)),
					RowEncoder.apply(schema));

			// Persisting keeps later actions and steps from running the process again for every
			// row.
			Dataset<Row> result = datasetSource.persist();
			getOutPutParams().put(EtlConstants.DATASET_KEY, result);
			setDatasetSource(result);

		}else{
			log.warn(" dataset source null ");
		}

		// Only has an effect on the null-source path, where it records the null source as the
		// output dataset.
		getOutPutParams().putIfAbsent(EtlConstants.DATASET_KEY, getDatasetSource());
		return StatusEnum.SUCCESS;
	}

	// Runs the process on a single row; the process fills the "rows" list with the rows to emit
	private Iterator<Row> flatMapFunction(KieBase kbase, Row row)  {
		StatelessKieSession kieSession = kbase.newStatelessKieSession();
		Map<String, Object> params = getInputParams();

		// A new list for each row keeps rows emitted for one input from carrying over to the next.
		List<Row> rows = Lists.newArrayList();
		params.put("rows",rows );
		params.put("row", row);

		Command c = CommandFactory.newSetGlobal(EtlConstants.REQ_RESP_KEY,params);

		Command c0 = CommandFactory.newInsert(row);
		Command c1 = CommandFactory.newStartProcess(processId);

		if(kieSession!=null){
			kieSession.execute(CommandFactory.newBatchExecution(Arrays.asList(c,c0,c1)));
		}else{
			log.fatal("kieSession is null ");
		}

		// If the list is left empty, the input row yields nothing; the input row itself is emitted
		// only if the process adds it.
		return ((List<Row>) params.getOrDefault("rows",rows)).iterator();
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}


}
