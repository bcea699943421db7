/*
 * Holds one message record as a serializable bean: identity, event, quantity and status fields,
 * creation and update timestamps, and four maps that keep extra parameters apart by value type.
 * The no-arg constructor with setters fills it field by field, while the full constructor sets
 * every field at once in declaration order. Getters and setters hand back and store the same
 * objects they receive, so maps passed in stay shared with the caller. toString renders every
 * field for logging.
 */
package com.quarotix.premediation.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class Message implements Serializable {

    /**
     * Serialization compares this value; changing it makes previously serialized instances
     * unreadable.
     */
    static final long serialVersionUID = 1L;

    private String type;

    private String partitionkey2;

    private String event;

    /**
     * Primitive long, so a Message built with the no-arg constructor has id 0 and quantity 0
     * rather than null.
     */
    private long id;

    /**
     * Extra parameters are split by value type: Long here, java.util.Date in dateparams, Double in
     * decimalparams and String in params.
     */
    private Map<String, Long> bigintparams;

    /**
     * created and updated use java.sql.Timestamp, unlike the java.util.Date values held in
     * dateparams.
     */
    private Timestamp created;

    private Map<String, Date> dateparams;

    private Map<String, Double> decimalparams;

    private Map<String, String> params;

    private long quantity;

    private String status;

    private Timestamp updated;

    private String access_id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPartitionkey2() {
        return partitionkey2;
    }

    public void setPartitionkey2(String partitionkey2) {
        this.partitionkey2 = partitionkey2;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    public Map<String, Long> getBigintparams() {
        return bigintparams;
    }

    /**
     * Stores the caller's map reference without copying; the other map setters and the full
     * constructor do the same, so later changes to that map show through the getters.
     */
    public void setBigintparams(Map<String, Long> bigintparams) {
        this.bigintparams = bigintparams;
    }

    public Map<String, Date> getDateparams() {
        return dateparams;
    }

    public void setDateparams(Map<String, Date> dateparams) {
        this.dateparams = dateparams;
    }

    public Map<String, Double> getDecimalparams() {
        return decimalparams;
    }

    public void setDecimalparams(Map<String, Double> decimalparams) {
        this.decimalparams = decimalparams;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getAccess_id() {
        return access_id;
    }

    public void setAccess_id(String access_id) {
        this.access_id = access_id;
    }

    public Message() {
    }

    /**
     * Arguments follow the field declaration order, so swapping two String or two long arguments
     * still compiles but fills the wrong fields.
     */
    public Message(String type, String partitionkey2, String event, long id, Map<String, Long> bigintparams, Timestamp created, Map<String, Date> dateparams, Map<String, Double> decimalparams, Map<String, String> params, long quantity, String status, Timestamp updated, String access_id) {
        this.type = type;
        this.partitionkey2 = partitionkey2;
        this.event = event;
        this.id = id;
        this.bigintparams = bigintparams;
        this.created = created;
        this.dateparams = dateparams;
        this.decimalparams = decimalparams;
        this.params = params;
        this.quantity = quantity;
        this.status = status;
        this.updated = updated;
        this.access_id = access_id;
    }

    /**
     * String fields are single-quoted, maps print through their own toString, and unset fields
     * appear as null.
     */
    @Override
    public String toString() {
        return "Message{" +
                "type='" + type + '\'' +
                ", partitionkey2='" + partitionkey2 + '\'' +
                ", event='" + event + '\'' +
                ", id=" + id +
                ", bigintparams=" + bigintparams +
                ", created=" + created +
                ", dateparams=" + dateparams +
                ", decimalparams=" + decimalparams +
                ", params=" + params +
                ", quantity=" + quantity +
                ", status='" + status + '\'' +
                ", updated=" + updated +
                ", access_id='" + access_id + '\'' +
                '}';
    }
}
