/*
 * Reads the Cassandra table named by KEYSPACE and TABLE_NAME through the Spark Cassandra
 * connector, applies the filter, selects the COLUMNS columns without duplicates, and formats them.
 * It writes them as a single CSV part into a temp directory, concatenates that directory into one
 * named file, and strips some text from that file. When PK_COLUMNS is set, the exported rows are
 * written back with status EXPORTED. Nothing is written when COLUMNS is missing or no rows remain,
 * and this step sets no output params or source dataset.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quarotix.premediation.helpers.DatasetHelpers;
import com.quarotix.utils.LoggingHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

// Exports a Cassandra table to a single CSV file and marks the exported rows as EXPORTED
public class EtlExport extends Etl {

	public EtlExport(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		// All three keys are required; a missing key throws before anything is read.
		if(!getInputParams().containsKey(EtlConstants.KEYSPACE) || !getInputParams().containsKey(EtlConstants.TABLE_NAME) || !getInputParams().containsKey(EtlConstants.SPARK_SESSION)){
			throw new Exception(String.format("keys <%s> or <%s> or <%s> not found in the inputs params",EtlConstants.SPARK_SESSION,EtlConstants.KEYSPACE,EtlConstants.TABLE_NAME));
		}
		// The same options are used for the read and for the status write-back, so both target the
		// same keyspace and table.
		Map<String, String> options = Maps.newHashMap();
		options.put(EtlConstants.KEYSPACE,(String) getInputParams().get(EtlConstants.KEYSPACE));
		options.put(EtlConstants.TABLE_NAME,(String) getInputParams().get(EtlConstants.TABLE_NAME));

		exportMessages((SparkSession) getInputParams().get(EtlConstants.SPARK_SESSION), options);
		return StatusEnum.SUCCESS;
	}

	private void exportMessages(SparkSession spark,Map<String, String> options) throws IOException {

		Dataset<Row> messageDataset = spark
				.read()
				.format("org.apache.spark.sql.cassandra")
				.options(options)
				.load().filter(getFilters()).persist();


		if (this.getInputParams().containsKey(EtlConstants.COLUMNS)) {
			String schema = (String) getInputParams().get(EtlConstants.COLUMNS);
			List<Column> cols = Lists.newArrayList();

			// COLUMNS is comma-separated, whereas PK_COLUMNS below is ';'-separated.
			for (String s : schema.split(",")) {
				cols.add(functions.col(s));
			}

			// Duplicates are judged on the selected columns only, so rows that differ only in
			// other columns collapse into one.
			Dataset<Row> dataset = messageDataset.select(cols.toArray(new Column[0]))
					.dropDuplicates();

			// Defaults to an empty map when COLUMNS_TO_FORMAT is absent.
			Map<String, List<String>> columnsToFormat = (Map<String, List<String>>) this.getInputParams().getOrDefault(EtlConstants.COLUMNS_TO_FORMAT,Maps.newHashMap());

			dataset = DatasetHelpers.formatColumns(dataset, columnsToFormat);

			// With no rows left, no file is written and no status is updated.
			int length = ((Row[]) dataset.head(1)).length;

			if(length>0){

				String outputDir = (String) getInputParams().getOrDefault(EtlConstants.OUTPUT_DIR, EtlConstants.DEFAULT_OUTPUT_DIR);
				String pattern= (String) getInputParams().getOrDefault(EtlConstants.DATEFORMAT, EtlConstants.DEFAULT_FORMAT);

				String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));

				// For the default settings and filename "msgs", this gives
				// "outputfile/msgs_<timestamp>.csv" and a temp directory
				// "outputfile/temp_msgs_<timestamp>.csv". A missing filename gives "null_" as the
				// prefix.
				String filename = (String) getInputParams().get("filename") +'_'+now+".csv";
				String outputFileName = outputDir+"/temp_"+filename;
				String mergedFileName = outputDir+'/'+filename;

				// coalesce(1) yields a single part file inside the csv directory, and Overwrite
				// replaces an existing directory at that path.
				dataset
				.coalesce(1)
				.write()
				.format("com.databricks.spark.csv")
				.options(getOptions())
				.mode(SaveMode.Overwrite)
				.csv(outputFileName);
				
				merge(outputFileName, mergedFileName);

				log.info(LoggingHelper.APP_MARKER,mergedFileName+" saved with success");
				log.info(LoggingHelper.APP_MARKER,"Update message status  with EXPORTED");
				
				String pkColumnsString = (String) getInputParams().get(EtlConstants.PK_COLUMNS);
				// A missing or empty value logs an error and skips the status update.
				if(!Strings.isNullOrEmpty(pkColumnsString)) {
					Column[] pkColumns = Stream.of(pkColumnsString.split(";"))
							.map(functions::col)           
							.toArray(Column[]::new);
					
					log.debug(LoggingHelper.APP_MARKER,"pk.columns : "+pkColumnsString);
					
					// messageDataset is persisted, so this write marks the rows that were exported,
					// not rows added to the table since. The Append writes the pk columns plus status
					// for each row, which updates the status of rows already stored.
					messageDataset
					.select(pkColumns)
					.withColumn("status", functions.lit("EXPORTED"))
					.write()
					.format("org.apache.spark.sql.cassandra")
					.options(options)
					.mode(SaveMode.Append)
					.save();
				}
				else {
					log.error(LoggingHelper.APP_MARKER,"pk.columns not found, it's necessary to update the message status otherwise all messages will be exported every times");
				}
				
			}

		} else {
			log.error(LoggingHelper.APP_MARKER," COLUMNS key not found in the input params ");
		}

	}

	private void merge(String srcPath, String dstPath) throws IOException {
		Configuration hadoopConfig = new Configuration();
		// Uses the default Hadoop file system, so both paths resolve against it. With checksums
		// off, no checksum side files are written next to the merged file.
		FileSystem hdfs = FileSystem.get(hadoopConfig);
		hdfs.setWriteChecksum(false);
		// The files of the temp directory are appended in name order, then the temp directory is
		// removed.
		FileStatus[] contents = hdfs.listStatus(new Path(srcPath));
		Arrays.sort(contents);
		try (FSDataOutputStream out = hdfs.create(new Path(dstPath))) {
			for (FileStatus content : contents) {
				// Subdirectories are skipped.
				if (content.isFile()) {
					try (FSDataInputStream in = hdfs.open(content.getPath())) {
						// Passing false leaves the output stream open, so the next file is
						// appended; the try block closes it at the end.
						IOUtils.copyBytes(in, out, hadoopConfig, false);
					}
				}
			}
		}
		hdfs.delete(new Path(srcPath), true);
		// Reads and rewrites dstPath through the local file system, so it reaches the merged file
		// when Hadoop's default file system is local.
		cleanCsvFile(dstPath);
	}

	private void cleanCsvFile(String dstPath) {
		String nullDateRegex = "1900-01-01T00:00:00.000Z";
		String doubledQuotesRegex = "\"\"";

		try {
			// Loads the whole file into memory, then rewrites it in place.
			List<String> lines = Files.readAllLines(Paths.get(dstPath));
			try(PrintWriter out = new PrintWriter(dstPath)){

				for (String line : lines) {
					// Every match of the date text and every pair of double quotes is removed; for
					// example the line "a""b",x becomes "ab",x, and an empty quoted field ""
					// becomes empty.
					line=line.replaceAll(nullDateRegex, "").replaceAll(doubledQuotesRegex, "");
					out.println(line);

				}
			}


		}catch (Exception e) {
		}
	}
}
