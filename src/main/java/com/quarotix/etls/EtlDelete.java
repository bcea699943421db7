package com.quarotix.etls;

import com.datastax.driver.core.Session;
import com.google.common.base.Strings;
import com.quarotix.premediation.helpers.RowHelper;
import com.quarotix.premediation.persistance.CassandraConnection;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Deletes rows from a table one by one, keyed on the primary key columns listed under PK_COLUMNS.
 */
public class EtlDelete extends Etl {

	public EtlDelete(String name, Map<String, Object> params) {
		super(name, params);
	}

	private void delete(String tableName, List<String> cols) {

		Dataset dataset=getDatasetSource();
		if(dataset!=null){

			if(!Strings.isNullOrEmpty(getFilters())){
				dataset = dataset.filter(getFilters());
			}

			// The delete job runs only when at least one row matches. The count is logged either
			// way.
			long count =dataset.count();

			if(count>0){
				dataset.foreachPartition(t -> {
					// Obtained on the executor for each partition from the singleton, rather than
					// shipped from the driver.
					Session session =  CassandraConnection.getInstance().getSession();

					while(t.hasNext()){
						Row row = (Row) t.next();

						StringBuilder query=createQueryFromRow(tableName,cols,row);

						session.execute(query.toString());
					}
				});
			}
			log.info(String.format("%s : deleted the content of the dataset [%s] from the specified table %s ",getName(),count,tableName));
		}
		// Outputs the unfiltered source dataset, even when a filter was applied.
		getOutPutParams().put(EtlConstants.DATASET_KEY, getDatasetSource());
	}

	// Builds a CQL delete keyed on the given primary key columns of the row
	private StringBuilder createQueryFromRow(String tableName, List<String> cols, Row row) {
		StringBuilder query = new StringBuilder("DELETE FROM "+tableName+" WHERE ");

		for (String col : cols) {
			Object obj = RowHelper.get(row, col);
			// Strings and java.sql.Date values are quoted, with single quotes doubled. Timestamps
			// are given in milliseconds since the epoch. Other values use toString(), so a null
			// column value throws.
			if (obj instanceof String || obj instanceof Date) {
				query.append(col).append(" = " + "'" + obj.toString().replace("'", "''") + "'" + " AND ");
			} else if (obj instanceof Timestamp) {
				query.append(col).append(" = " + ((Timestamp) obj).getTime() + " AND ");
			} else {
				query.append(col).append(" = " + obj.toString() + " AND ");

			}
		}
		// Cuts from the last "AND" to the end. For example, "a = 1 AND " becomes "a = 1  ;".
		query = query.delete(query.lastIndexOf("AND"), query.length()).append(" ;");
		return query;
	}

	@Override
	public StatusEnum process() throws Exception {
		// KEYSPACE must be present but is not used by this class.
		if(!getInputParams().containsKey(EtlConstants.KEYSPACE) || !getInputParams().containsKey(EtlConstants.TABLE_NAME) || !getInputParams().containsKey(EtlConstants.PK_COLUMNS)){
			throw new Exception(String.format("keys %s or %s or %s not found in the inputs params",EtlConstants.KEYSPACE,EtlConstants.TABLE_NAME,EtlConstants.PK_COLUMNS));
		}
		String tableName = (String) getInputParams().get(EtlConstants.TABLE_NAME);
		List<String> cols =(List<String>) this.getInputParams().get(EtlConstants.PK_COLUMNS);

		delete(tableName, cols);

		return StatusEnum.SUCCESS;
	}
}
