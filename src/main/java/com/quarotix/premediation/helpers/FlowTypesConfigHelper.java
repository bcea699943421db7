package com.quarotix.premediation.helpers;

import com.quarotix.premediation.flows.config.FlowTypeConfigDAO;
import com.quarotix.premediation.model.FlowTypeConfig;

public abstract class FlowTypesConfigHelper  {


    /**
     * find the FlowTypeConfig by its code in the tenant's keyspace
     * if not found then return null
     * @param code the FlowTypeConfig code
     * @param tenant the tenant keyspace
     * @return the FlowTypeConfig or null
     */
    public static FlowTypeConfig findFlowTypeConfigByCode(String code, String tenant) {
        // Builds a key object that carries only the code, because the DAO looks up by code. A new
        // DAO is created on every call.
        FlowTypeConfig ft = new FlowTypeConfig(code);
        //get from cassandra
        FlowTypeConfigDAO dao = new FlowTypeConfigDAO(tenant);
        ft = dao.get(ft);
        return ft;
    }
}
