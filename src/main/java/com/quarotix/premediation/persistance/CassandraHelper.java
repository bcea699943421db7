/*
 * Gives every row of a Spark Dataset a "line_id" value by counting rows inside each partition. The
 * anonymous MapPartitionsFunction runs once per partition with a counter that starts at zero. Its
 * output is encoded with the input Dataset's schema, so the rows it returns must fit that schema.
 * Numbering restarts in each partition, so ids are unique only within a partition.
 */
package com.quarotix.premediation.persistance;

import com.quarotix.premediation.helpers.RowHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;

public class CassandraHelper {
	private static Logger log = LogManager.getRootLogger();
	

	public static Dataset addLinesIds(Dataset dataset) {
		MapPartitionsFunction<Row, Row> mapPartitionsFunction = new MapPartitionsFunction<Row, Row>() {

			private static final long serialVersionUID = 1L;

			@Override
			public Iterator<Row> call(Iterator<Row> input) throws Exception {
				// The whole partition is buffered in this list before its iterator is returned.
				List<Row> res = new ArrayList<>();
				long lineNumber = 0L;
				while (input.hasNext()) {
					// The counter is raised before use, so three rows get 1, 2 and 3, and the next
					// partition starts again at 1.
					++lineNumber;
					Row row = input.next();
					row = RowHelper.set(row, "line_id", lineNumber);
					res.add(row);
				}
				return res.iterator();
			}

		};
		ExpressionEncoder<Row> encoder = RowEncoder.apply(dataset.schema());

		dataset = dataset.mapPartitions(mapPartitionsFunction, encoder);

		return dataset;
	}
}
