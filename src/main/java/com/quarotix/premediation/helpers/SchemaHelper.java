/*
 * Converts a Spark-style JSON schema into a StructType. The JSON is an object whose fields array
 * holds name, type, nullable and metadata entries. jsonToStructTypeSchema builds each field and
 * asks getColumnDataType for its type. getColumnDataType maps known type names to Spark types and
 * calls back into jsonToStructTypeSchema for nested struct and array types, so this mutual
 * recursion handles nesting.
 */
package com.quarotix.premediation.helpers;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaHelper {

	/**
	 * The first group are JSON keys; the rest are the type names matched in the switch.
	 */
	private static final String JSON_METADATA = "metadata";
	private static final String JSON_NULLABLE = "nullable";
	private static final String JSON_NAME = "name";
	private static final String JSON_FIELDS = "fields";
	private static final String JSON_TYPE = "type";
	private static final String JSON_ELEMENT_TYPE = "elementType";
	private static final String SPARK_DATA_TYPE_ARRAY = "array";
	private static final String SPARK_DATA_TYPE_STRUCT = "struct";
	private static final String SPARK_DATA_TYPE_BIGINT = "bigint";
	private static final String SPARK_DATA_TYPE_DOUBLE = "double";
	private static final String SPARK_DATA_TYPE_DECIMAL = "decimal";
	private static final String SPARK_DATA_TYPE_LONG = "long";
	private static final String SPARK_DATA_TYPE_INTEGER = "integer";
	private static final String SPARK_DATA_TYPE_DATE = "date";
	private static final String SPARK_DATA_TYPE_STRING = "string";
	private static final String SPARK_DATA_TYPE_TIMESTAMP = "timestamp";

	public static StructType jsonToStructTypeSchema(String jsonSchema, boolean forceStringType) throws Exception{
		JSONObject schemaObject = new JSONObject(jsonSchema);
		JSONArray jsonArray = schemaObject.getJSONArray(JSON_FIELDS);
		StructField[] fields = new StructField[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject fieldObject = jsonArray.getJSONObject(i);
			String fieldName = fieldObject.getString(JSON_NAME);
			// getString, getBoolean and get throw JSONException when a field lacks name, nullable
			// or metadata, so every key is required.
			boolean nullableField = fieldObject.getBoolean(JSON_NULLABLE);
			Metadata metadata = Metadata.fromJson(fieldObject.get(JSON_METADATA).toString());
			DataType dataType = getColumnDataType(fieldObject, forceStringType) ;
			fields[i] = new StructField(fieldName, dataType, nullableField, metadata);
		}

		return new StructType(fields);
	}
	
	
	private static DataType getColumnDataType(JSONObject fieldObject, boolean forceStringType) throws Exception {
		
		// Forcing makes every top-level field a string, structs and arrays included, so nested
		// schemas are never parsed.
		if(forceStringType) {
			return DataTypes.StringType;
		}
		DataType dataType = null;
		JSONObject jsonObjectType = null;
		Object type  = fieldObject.get(JSON_TYPE);
		if(type instanceof JSONObject) {
			jsonObjectType = (JSONObject) type;
		}
		// The type is either a plain name such as "integer" or an object like
		// {"type":"struct","fields":[...]} whose own type key names it.
		String typeStr = jsonObjectType != null ? jsonObjectType.getString(JSON_TYPE) : fieldObject.getString(JSON_TYPE);
		StructType tmpStructType = null;
		
		switch (typeStr) {
			case SPARK_DATA_TYPE_STRING:{
				dataType = DataTypes.StringType;
				break;
			}
			case SPARK_DATA_TYPE_DATE:{
				dataType = DataTypes.DateType;
				break;
			}
			case SPARK_DATA_TYPE_TIMESTAMP:{
				dataType = DataTypes.TimestampType;
				break;
			}
			case SPARK_DATA_TYPE_INTEGER:{
				dataType = DataTypes.IntegerType;
				break;
			}
			case SPARK_DATA_TYPE_LONG:
			case SPARK_DATA_TYPE_BIGINT:{
				dataType = DataTypes.LongType;
				break;
			}
			case SPARK_DATA_TYPE_DOUBLE:{
				dataType = DataTypes.DoubleType;
				break;
			}
			case SPARK_DATA_TYPE_DECIMAL:{
				// The default decimal has precision 10 and scale 0; a name such as decimal(12,2)
				// matches no case and becomes a string.
				dataType = DataTypes.createDecimalType();
				break;
			}
			case SPARK_DATA_TYPE_STRUCT:{
				if(jsonObjectType != null) {
					// The type object is itself a schema with its own fields array, so it is
					// parsed recursively without forcing.
					tmpStructType = jsonToStructTypeSchema(jsonObjectType.toString(),false);
					dataType = DataTypes.createStructType(tmpStructType.fields());
				}
				break;
			}
			case SPARK_DATA_TYPE_ARRAY:{
				if(jsonObjectType != null) {
						JSONObject element = jsonObjectType.getJSONObject(JSON_ELEMENT_TYPE);
						// The element type is always parsed as a struct and allowed to hold nulls,
						// so elementType must carry a fields array.
						tmpStructType = jsonToStructTypeSchema(element.toString(),false);
						dataType = DataTypes.createArrayType(DataTypes.createStructType(tmpStructType.fields()), true);
				}
				break;
			}
			
			// Any other name, for example boolean or float, falls back to StringType.
			default: {
				dataType = DataTypes.StringType;
			}
		}
			
		return dataType;
	}
}
