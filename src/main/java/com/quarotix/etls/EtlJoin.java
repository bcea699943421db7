/*
 * Joins the incoming dataset, taken as the left side, with a table loaded through EtlLoad, taken
 * as the right side. doJoin first checks that the table name and the join expression are present.
 * It adds any configured columns to the left side, then loads the right side with this step's own
 * input parameters and filters. All right-side columns get a prefix and the optional right filter
 * is applied. The join condition is built from the "left|op|right" list, and the result goes to
 * the output "dataset" and becomes the new dataset source. A dataset source must be set before
 * process is called.
 */
package com.quarotix.etls;

import com.quarotix.premediation.helpers.DatasetHelpers;
import com.quarotix.utils.LoggingHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;

/**
 * Will be used to do join operation 2 datasets
 */
public class EtlJoin extends Etl {

	public EtlJoin(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		/**
		 * table and coJoinExprs must not be null or empty
		 * 
		 * the dataset source is the left Side
		 */
		doJoin();
		return StatusEnum.SUCCESS;
	}

	private void doJoin() throws Exception {
		log.info("doJoin() entry :");

		String joinWith = (String) getInputParams().getOrDefault(EtlConstants.TABLE_NAME, null);
		String joinExprs = (String) getInputParams().getOrDefault(EtlConstants.JOIN_EXPRS, null);

		// isNoneEmpty is true only when both values are non-null and non-empty, so either one
		// missing throws; when both are missing the message from the second check is the one
		// thrown.
		if (!StringUtils.isNoneEmpty(joinWith, joinExprs)) {
			String expMsg = null;
			if (!StringUtils.isNoneEmpty(joinExprs)) {
				expMsg = " the join Exprs cannot be null";
			}
			if (!StringUtils.isNoneEmpty(joinWith)) {
				expMsg = " the left dataset must not be null";
			}
			throw new Exception(expMsg);
		}
		String joinPrefix = (String) getInputParams().getOrDefault(EtlConstants.JOIN_PREFIX, EtlConstants.DEFAULT_JOIN_PREFIX);
		String joinType = (String) getInputParams().getOrDefault(EtlConstants.JOIN_TYPE, EtlConstants.DEFAULT_JOIN_TYPE);

		Dataset leftDataset = getDatasetSource();

		// Without a left dataset the method returns quietly, nothing is written to the output
		// params, and process still reports SUCCESS.
		if (leftDataset == null)
			return;
		leftDataset = addColumnsToDataset(leftDataset, EtlConstants.COLUMNS_TO_ADD_LEFT);
		// load the rightSide Dataset
		Dataset rightDataset = loadRightDataset(joinPrefix);
		// build Join Exps Column
		Column joinExpsColumn = buildJoinExprsColumn(joinExprs, joinPrefix, leftDataset, rightDataset);
		// Do Join
		Dataset res = leftDataset.join(rightDataset, joinExpsColumn, joinType);
		getOutPutParams().put(EtlConstants.DATASET_KEY, res);
		setDatasetSource(res);
		log.debug(LoggingHelper.APP_MARKER,
				"join done successfully, get the dataset result with getOutPutParams().get(\"dataset\") ");

	}

	/**
	 * Example with prefix "r_" and "order_num|=|ORD,seq_num|=|SEQ_NUM": left.order_num =
	 * right.r_ORD AND left.seq_num = right.r_SEQ_NUM.
	 */
	private Column buildJoinExprsColumn(String joinExprs, String joinPrefix, Dataset leftDataset, Dataset rightDataset)
			throws Exception {
		/*
		 * Define the join script here : colSideLeft|operator|colSideRight,..
		 * example : order_num|=|ORD,seq_num|=|SEQ_NUM
		 * 
		 * the joinPrefix will be added to the rightSide columns.
		 */

		String[] colsAndOperands = joinExprs.split(",");
		if (colsAndOperands.length < 1) {
			throw new Exception("invalid input for colsAndOperands : " + EtlConstants.JOIN_EXPRS);
		}
		Column joinExpsColumn = null;
		boolean firstTime = true;
		for (String colAndOperand : colsAndOperands) {
			// The pipe is escaped because split takes a regex, and split drops trailing empty
			// strings, so "a|=|" gives two parts and throws.
			String[] colAndOperandArray = colAndOperand.split("\\|");
			if (colAndOperandArray.length != 3) {
				throw new Exception("invalid input " + EtlConstants.JOIN_EXPRS + " : " + colAndOperand);
			}
			String leftCol = colAndOperandArray[0];
			String operand = colAndOperandArray[1];
			// add the join prefix to rightSide column
			String rightCol = joinPrefix + colAndOperandArray[2];
			// Catches empty parts such as "|=|X", where leftCol and operand are empty.
			if (!StringUtils.isNoneEmpty(leftCol, operand, rightCol)) {
				throw new Exception("invalid input " + EtlConstants.JOIN_EXPRS + " : " + colAndOperand);
			}
			// The first "=" pair starts the condition and each later one is ANDed onto it, with
			// firstTime tracking which case applies.
			if (operand.equals("=")) {
				if (!firstTime)
					joinExpsColumn = joinExpsColumn.and(leftDataset.col(leftCol).equalTo(rightDataset.col(rightCol)));
				else
					joinExpsColumn = leftDataset.col(leftCol).equalTo(rightDataset.col(rightCol));
				firstTime = false;
			}
			// TODO add other operands here like > < ....etc
		}
		// Stays null when no pair uses the "=" operator.
		return joinExpsColumn;
	}

	/**
	 * The dataset is returned unchanged when colsKey is absent; otherwise the map under it is
	 * passed to DatasetHelpers.addColumns.
	 */
	private Dataset addColumnsToDataset(Dataset dataset, String colsKey) {
		if (getInputParams().containsKey(colsKey)) {
			dataset = DatasetHelpers.addColumns(dataset, (Map) getInputParams().get(colsKey));
		}
		return dataset;
	}

	private Dataset loadRightDataset(String rightPrefix) throws Exception {
		// The load gets this join's input params, so its keyspace and table keys come from the
		// same map, and this step's filters are applied before prefixing, so they use the raw
		// column names.
		EtlLoad etlLoad = new EtlLoad("etl-load-right-ds", getInputParams());
		etlLoad.setFilters(getFilters());
		etlLoad.process();
		Dataset dataset = etlLoad.getDatasetSource();

		// add columns to the right ds if exists
		dataset = addColumnsToDataset(dataset, EtlConstants.COLUMNS_TO_ADD_RIGHT);

		// add prefix to the columns
		for (String col : dataset.columns()) {
			// Prefixing every column keeps right names from clashing with left ones and matches
			// the rightCol names built with the same prefix, for example ORD becoming r_ORD.
			dataset = dataset.withColumnRenamed(col, rightPrefix + col);
		}

		// filter the right dataset
		if (getInputParams().containsKey(EtlConstants.RIGHT_FILTERS)) {
			// Applied after renaming, so the RIGHT_FILTERS expression must use prefixed column
			// names.
			dataset = dataset.filter((String) getInputParams().get(EtlConstants.RIGHT_FILTERS));
		}
		return dataset;
	}
}
