/*
 * Spark Row utilities that read a field by name and build changed copies of a row with adjusted
 * values and schema, since a Row cannot be modified in place.
 */
package com.quarotix.premediation.helpers;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.StructType;

import scala.Tuple3;

public class RowHelper implements Serializable {

    // Lecture d'un champ d'un Row
    public static <T> T get(Row row, String columnName) {
        // The cast to T is unchecked, so a wrong target type fails only where the caller uses the
        // value.
        return row.getAs(columnName);
    }

    /**
     * Modifier la valeur d'une colonne dans le Row.
     */
    public static Row set(Row row, String columnName, Object value) {
        // fieldIndex throws IllegalArgumentException when the column is not in the schema; the
        // schema is reused unchanged.
        int index = row.fieldIndex(columnName);
        Object values[] = new Object[row.size()];
        row.toSeq().copyToArray(values);
        values[index] = value;
        return new GenericRowWithSchema(values, row.schema());
    }

    public static Row set(Row row, Map<String,Object> newColumnsValues) {
        Object values[] = new Object[row.size()];
        row.toSeq().copyToArray(values);
        newColumnsValues.forEach((k, v) -> values[row.fieldIndex(k)] = v);

        return new GenericRowWithSchema(values, row.schema());
    }

    public static Row addColumn(Row row, String columnName, String type, Object value) {
        Object values[] = new Object[row.size()+1];
        row.toSeq().copyToArray(values);
        // The new field is appended last and nullable, matching the extra value slot; the type is
        // a name such as string.
        StructType newSchema = row.schema().add(columnName, type);
        values[values.length - 1] = value;
        return new GenericRowWithSchema(values, newSchema);

    }

    public static Row addColumns(Row row, List<Tuple3<String,String,Object>> newColumnsValues) {
        Object values[] = new Object[row.size()+newColumnsValues.size()];
        row.toSeq().copyToArray(values);
        StructType newSchema = row.schema();
        int idx = 0;
        for (Tuple3<String, String, Object> entry : newColumnsValues) {
            newSchema = newSchema.add(entry._1(), entry._2());
            // New values go after the originals in list order: a three-column row plus two tuples
            // fills slots 3 and 4.
            values[row.size()+idx] = entry._3();
            idx++;
        }
        return new GenericRowWithSchema(values, newSchema);
    }
}
