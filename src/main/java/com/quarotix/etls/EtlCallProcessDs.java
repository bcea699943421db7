/*
 * Runs a KIE rule process once over a whole dataset. The dataset is first given any COLUMNS_TO_ADD
 * columns and the filter, then inserted as a fact, and process processId is started with the input
 * params, which are also set as the REQ_RESP_KEY global. The process can replace the dataset
 * stored under DATASET_KEY, and whatever is left there becomes this step's source and output.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.quarotix.premediation.helpers.DatasetHelpers;
import com.quarotix.premediation.helpers.DroolsHelper;
import com.quarotix.utils.LoggingHelper;

import java.util.Arrays;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.kie.api.command.Command;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.command.CommandFactory;

public class EtlCallProcessDs extends Etl {

	/**
	 * Must be set before process(), which throws if it is null or empty.
	 */
	private String processId;

	public EtlCallProcessDs(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		Map<String, Object> inputParams = getInputParams();
		Dataset datasetSource = getDatasetSource();

		if(!Strings.isNullOrEmpty(processId)){

			if(inputParams.containsKey(EtlConstants.COLUMNS_TO_ADD)){
				datasetSource = DatasetHelpers.addColumns(datasetSource,(Map)getInputParams().get(EtlConstants.COLUMNS_TO_ADD));
			}

			if(!Strings.isNullOrEmpty(getFilters())){
				log.debug("apply filter : "+getFilters());
				datasetSource = datasetSource.filter(getFilters());
				datasetSource.show(false);
			}

			StatelessKieSession kieSession = DroolsHelper.startStatelessKieSession();
			// The global is the same map that is mutated below, so the process sees the
			// DATASET_KEY entry put on the next line.
			kieSession.setGlobal(EtlConstants.REQ_RESP_KEY,inputParams);
			inputParams.put(EtlConstants.DATASET_KEY, datasetSource);

			// head(1) tests for emptiness without counting every row.
			int count = ((Row[]) datasetSource.head(1)).length;
			boolean ignore = (boolean) inputParams.getOrDefault(EtlConstants.IGNORE_EMPTY_DATASET,false);

			// Runs when there are rows, or when the dataset is empty and IGNORE_EMPTY_DATASET is
			// true. The flag defaults to false, so an empty dataset with no flag only logs and
			// skips the process.
			if((count==0 && ignore) || count>0) {
				Command c0 = CommandFactory.newInsert(datasetSource);
				Command c1 = CommandFactory.newStartProcess(processId,inputParams);
				kieSession.execute(CommandFactory.newBatchExecution(Arrays.asList(c0,c1)));
			}else {
				log.debug(LoggingHelper.APP_MARKER, "Empty dataset in "+getName());
			}

			// Holds the process's replacement dataset if it set one, otherwise the filtered
			// dataset put in above.
			if(inputParams.containsKey(EtlConstants.DATASET_KEY)){
				Dataset dataset = (Dataset) inputParams.get(EtlConstants.DATASET_KEY);
				setDatasetSource(dataset);
				getOutPutParams().put(EtlConstants.DATASET_KEY,dataset);
			}else{
				getOutPutParams().put(EtlConstants.DATASET_KEY,datasetSource);
			}

			return StatusEnum.SUCCESS;
		}else{
			throw new Exception(" Process id can not be null or empty ");
		}
	}


	public void setProcessId(String processId) {
		this.processId = processId;
	}


}
