/*
 * Turns each row into a Message by running a Drools process on it inside a Spark map. The process
 * id comes from setProcessId and is required. The KieBase is fetched once and captured by the map
 * lambda. For each row, mapFunction opens a new stateless session, inserts the row as "row" and a
 * new Message as "msg", starts the process and returns the "msg" result. The Messages are
 * bean-encoded and persisted, then stored as both the output "dataset" and the dataset source.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.quarotix.premediation.helpers.DroolsHelper;
import com.quarotix.premediation.model.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.kie.api.KieBase;
import org.kie.api.command.Command;
import org.kie.api.runtime.ExecutionResults;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.command.CommandFactory;

/**
 * Allow to call Drools process by row
 */
public class EtlTransformRowToObject extends Etl {

	private String processId;

	public EtlTransformRowToObject(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {

		if (!Strings.isNullOrEmpty(processId)) {
			Dataset<Row> datasetSource = getDatasetSource();
			if (datasetSource != null) {

				// apply filters if exists
				if (!Strings.isNullOrEmpty(getFilters()))
					datasetSource = datasetSource.filter(getFilters());

				// Fetched once before mapping instead of once per row; each row still gets its own
				// stateless session from it.
				KieBase kBase = DroolsHelper.getKieContainer().getKieBase();

				// do the transformation
				Dataset<Message> result = datasetSource.map((MapFunction<Row, Message>) row -> {
					return mapFunction(kBase, row);
				}, Encoders.bean(Message.class)).persist();
				// Map the result to output dataSet
				getOutPutParams().put("dataset", result);
				setDatasetSource(result);
				// show() triggers a Spark job, so it runs only when debug logging is on.
				if(log.isDebugEnabled())
					result.show(false);
			} else {
				log.warn(" dataset source null ");
			}

			log.debug("end process etl EtlCallProcessRow process id : " + processId);
			getOutPutParams().putIfAbsent("dataset", getDatasetSource());
			return StatusEnum.SUCCESS;
		}
		throw new Exception(" Process id can not be null or empty ");

	}

	/**
	 * Both facts are inserted before the process starts, so the process can read them; the batch
	 * result returns the Message by its out identifier "msg".
	 */
	private Message mapFunction(KieBase kbase, Row row) {
		// initialisation du Stateless KieSession
		StatelessKieSession kieSession = kbase.newStatelessKieSession();
		// define the inserted object , be carefull to name it 'msg'
		List<Command> commands = Arrays.asList(CommandFactory.newInsert(row, "row"),
				CommandFactory.newInsert(new Message(), "msg"),
				CommandFactory.newStartProcess(processId));
		// A null session logs a fatal message and gives a null Message for that row.
		if (kieSession != null) {
			ExecutionResults results = kieSession.execute(CommandFactory.newBatchExecution(commands));
			// return the message after drools processing
			return (Message) results.getValue("msg");
		} else {
			log.fatal("kieSession is null ");
		}
		return null;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

}
