/*
 * Saves a sales order from request data by one of two routes, chosen by the configured base
 * product. create checks that a base product is set, loads the save queries into the shared
 * saveQueries field, and calls processOrder, which advances and reads a sequence number. For base
 * product "rpos7" processOrder builds an XML order document from the request and hands it to
 * SaveSalesOrder; for any other base product it advances a second sequence and inserts header and
 * detail rows through named statements. Afterwards, when a pending query is configured, one
 * pending row per product is inserted for either route, and the sequence number is returned.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Overrides only the create step of the save handler; the instance carries saveQueries and loginId
 * between the helpers of one create, so the order of calls inside create matters.
 */
public class SalesOrder extends DefaultAPISave {
    private static final Logger logger = Logger.getLogger("SalesOrder.class");

    /**
     * Query texts and their comma-separated parameter name lists keyed by name, such as
     * INSERT_HEAD_QRY and INSERT_HEAD_QRY_PARAM; assigned in create before any helper reads it.
     */
    private Map<String, String> saveQueries = null;

    /**
     * Set by buildXmlEntries from the loginName header value and read by processOrder right after,
     * when calling the stored procedure; it keeps its empty start value when loginName is not
     * among the header parameter names.
     */
    private String loginId = "";

    @Override
    protected String create(final ResourceDataAccessor dao, final RequestData data)
            throws DataAccessException, InvalidRequestDataException {
        final String base_product = InitWebReporterServlet.base_product;

        logger.log(Level.INFO, "Fetched BaseProduct:-   " + base_product);

        // The null check has to come before processOrder, which calls equalsIgnoreCase on this
        // value.
        if (base_product == null) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "BASE PRODUCT", "BaseProduct not defined");
        }

        // Reloaded on every create, so each helper reads the queries for the current request.
        this.saveQueries = getSaveQueries();
        String seqNo = processOrder(saveQueries, data, base_product);

        logger.log(Level.INFO, "Seq No " + seqNo);

        // Pending rows are optional: without an INSERT_PENDING_QRY entry this step is skipped. It
        // runs for both routes, on the product maps that insertDetails may already have tagged
        // with seqNo.
        if (saveQueries.get("INSERT_PENDING_QRY") != null) {
            insertPending(this.saveQueries.get("INSERT_PENDING_QRY"), getConnection(), data.getList("products"), data.getData(), seqNo);
        }
        return seqNo;

    }

    private String processOrder(final Map<String, String> queryMap, final RequestData data, final String baseProduct)
            throws DataAccessException, InvalidRequestDataException {
        String seqNo;
        try {
            logger.info("Inside Process order::::" + queryMap.toString());

            // Update first, then read: the read returns the sequence value after this update, and
            // that value becomes the order number that create returns.
            DatabaseUtil.executeUpdate(getConnection(), queryMap.get("SEQ_UPD_QRY"));
            seqNo = DatabaseUtil.getString(getConnection(), queryMap.get("SEQ_GET_QRY"));

            // Any base product other than rpos7, compared case-insensitively, uses direct table
            // inserts keyed by seqNo and the second sequence value maxSeqNo.
            if (!baseProduct.equalsIgnoreCase("rpos7")) {
                DatabaseUtil.executeUpdate(getConnection(), queryMap.get("SEQ_UPD_QRY_FOR_SQNO"));
                String maxSeqNo = DatabaseUtil.getString(getConnection(), queryMap.get("SEQ_GET_QRY_FOR_SQNO"));
                logger.log(Level.INFO, "Updated NEW SE NO:::::::::::::::val:::" + maxSeqNo);

                // The header is inserted before the detail rows; each helper opens and closes its
                // own statement.
                insertHeader(queryMap.get("INSERT_HEAD_QRY"), getConnection(), data.getData(), seqNo, maxSeqNo);
                insertDetails(queryMap.get("INSERT_DTL_QRY"), getConnection(), data.getList("products"), data.getData(), seqNo, maxSeqNo);
            } else {

                // The template gives every header field a zero or empty value; buildXmlEntries
                // then overwrites the fields it maps from the request and replaces orderItems.
                JSONObject finalObject = createDefaultOrder();

                String xmlString = buildXmlEntries(data.getData(), data.getList("products"), finalObject);
                logger.log(Level.INFO, "XML ENTRIES:::::::::::::::::" + xmlString);
                SaveSalesOrder saveSalesOrder = new SaveSalesOrder();
                // buildXmlEntries must run before this call because it is what sets loginId; the
                // mode passed is always "new".
                saveSalesOrder.saveOrder(xmlString, loginId, "new", getConnection());
            }

        } catch (Exception e) {
            throw new DataAccessException("Exception while saving order ", e);
        }
        return seqNo;
    }

    /**
     * Binds each name listed in INSERT_HEAD_QRY_PARAM to the request value of the same name and
     * runs one insert. seqNo is put into the request map first so a parameter named seqNo finds
     * it; maxSeqNo is added only for base product "de". A listed name absent from the request gets
     * whatever Map.get returns, which is null.
     */
    private void insertHeader(final String query, final Connection connection, final Map<String, Object> inDataMap, final String seqNo,
            String maxSeqNo) throws DataAccessException {
        String base_product = InitWebReporterServlet.base_product;
        String[] queryParams = null;
        NamedPreparedStatement npstmt = null;
        // Names are split on commas only, so any spaces around a name become part of the lookup
        // key.
        queryParams = this.saveQueries.get("INSERT_HEAD_QRY_PARAM").split(",");
        logger.log(Level.INFO, "Inside INSERT HEAd PROFOMAHEADER BEFORE INSERT:::::::::::::::" + maxSeqNo);

        inDataMap.put("seqNo", seqNo);

        if (base_product.equalsIgnoreCase("de")) {
            inDataMap.put("maxSeqNo", maxSeqNo);
        }

        try {
            npstmt = new NamedPreparedStatement(connection, query);
            npstmt.prepare();

            for (int i = 0; i < queryParams.length; i++) {
                logger.log(Level.INFO, "In Head :-  " + queryParams[i] + " --- " + inDataMap.get(queryParams[i]));
                npstmt.setObject(queryParams[i], inDataMap.get(queryParams[i]));
            }

            npstmt.executeUpdate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving order header");
            throw new DataAccessException("Exception", e);
        } finally {
            DBUtils.closeStatement(npstmt);
        }
    }

    /**
     * Adds one batched insert per product map and runs the batch once. Each product map is given
     * seqNo, and maxSeqNo for "de", which changes the request's product list that insertPending
     * later reads.
     */
    private void insertDetails(final String query, final Connection connection, final List<Map<String, Object>> inDataMap,
            final Map<String, Object> inCustDataMap, final String seqNo, String maxSeqNo) throws DataAccessException {
        NamedPreparedStatement npstmt = null;

        try {
            final String base_product = InitWebReporterServlet.base_product;
            npstmt = new NamedPreparedStatement(connection, query);
            npstmt.prepare();
            String[] queryParams = this.saveQueries.get("INSERT_DTL_QRY_PARAM").split(",");
            for (Map<String, Object> aMap : inDataMap) {
                aMap.put("seqNo", seqNo);
                logger.log(Level.INFO, "Inside INSERT DTL PROFOMA BEFORE INSERT:::::::::::::::" + maxSeqNo);
                if (base_product.equalsIgnoreCase("de")) {
                    aMap.put("maxSeqNo", maxSeqNo);
                }
                for (int i = 0; i < queryParams.length; i++) {
                    logger.log(Level.INFO, " In dtl :-   " + queryParams[i] + " --- " + aMap.get(queryParams[i]));
                    npstmt.setObject(queryParams[i], aMap.get(queryParams[i]));
                    // customerCode is bound first from the product row and then rebound from the
                    // header map as a string, so the header value wins; a missing header value
                    // turns into the text "null" through string concatenation.
                    if (queryParams[i].equalsIgnoreCase("customerCode")) {
                        logger.log(Level.INFO, " I no come here " + queryParams[i] + " --- " + inCustDataMap.get(queryParams[i]));
                        npstmt.setObject(queryParams[i], inCustDataMap.get("customerCode") + "");
                    }
                }

                npstmt.addBatch();
            }
            npstmt.executeBatch();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving order dtl");
            throw new DataAccessException("Exception", e);
        } finally {
            DBUtils.closeStatement(npstmt);
        }
    }

    /**
     * Same batching pattern as insertDetails but driven by INSERT_PENDING_QRY_PARAM; only seqNo is
     * added to each product map, and customerCode again comes from the header map.
     */
    private void insertPending(final String query, final Connection connection, final List<Map<String, Object>> inDataMap,
            final Map<String, Object> inCustDataMap, final String seqNo) throws DataAccessException {
        NamedPreparedStatement npstmt = null;
        try {
            npstmt = new NamedPreparedStatement(connection, query);
            String[] queryParams = this.saveQueries.get("INSERT_PENDING_QRY_PARAM").split(",");
            npstmt.prepare();
            for (Map<String, Object> aMap : inDataMap) {
                aMap.put("seqNo", seqNo);
                for (int i = 0; i < queryParams.length; i++) {
                    logger.log(Level.INFO, " In pending Order " + queryParams[i] + " --- " + aMap.get(queryParams[i]));
                    npstmt.setObject(queryParams[i], aMap.get(queryParams[i]));
                    if (queryParams[i].equalsIgnoreCase("customerCode")) {
                        npstmt.setObject(queryParams[i], inCustDataMap.get("customerCode") + "");
                    }
                }

                npstmt.addBatch();
            }
            npstmt.executeBatch();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while inserting into pending");
            throw new DataAccessException("Exception", e);
        } finally {
            DBUtils.closeStatement(npstmt);
        }
    }

    /**
     * Turns the request into the XML that the stored procedure takes. Header values are read by
     * the names in INSERT_HEAD_QRY_PARAM and product values by the names in INSERT_DTL_QRY_PARAM,
     * so the same two parameter lists drive both this route and the SQL route.
     */
    private String buildXmlEntries(final Map<String, Object> inCustDataMap, final List<Map<String, Object>> inDataMap,
            final JSONObject inFinalObject) throws Exception {

        try {
            String[] queryParams = this.saveQueries.get("INSERT_HEAD_QRY_PARAM").split(",");

            for (int i = 0; i < queryParams.length; i++) {
                logger.log(Level.INFO, "In Head :-  " + queryParams[i] + " --- " + inCustDataMap.get(queryParams[i]));

                final String key = queryParams[i];
                final Object value = inCustDataMap.get(queryParams[i]);
                if (key.equalsIgnoreCase("loginName")) {
                    loginId = value.toString();
                }

                // replaceAll rewrites substrings, not whole names: "PoNum" becomes
                // "onlineChildReferenceNo", and a name such as "areaCode" would become
                // "customerAreaCode". Names that match no pattern pass through unchanged and are
                // added as extra fields.
                final String jsonKey = key.replaceAll("PoNum", "onlineChildReferenceNo")
                        .replaceAll("orderValue", "totalAmount")
                        .replaceAll("customerCode", "customerId")
                        .replaceAll("address1", "customerAddressLine1")
                        .replaceAll("area", "customerArea")
                        .replaceAll("remarks", "orderRemarks");

                // The PO number fills both reference fields of the order.
                if (jsonKey.equals("onlineChildReferenceNo")) {
                    inFinalObject.put("onlineReferenceNo", value);
                    inFinalObject.put("onlineChildReferenceNo", value);
                } else {
                    inFinalObject.put(jsonKey, value);
                }
            }

            String[] detailParams = this.saveQueries.get("INSERT_DTL_QRY_PARAM").split(",");
            JSONArray jsonarray = new JSONArray();
            for (Map<String, Object> aMap : inDataMap) {
                JSONObject subJSonObj = subJSonInit();
                JSONObject jsonObject = new JSONObject();
                // These hold values from earlier columns of the same product so a free-goods row
                // can copy them; they start again at zero for each product.
                int itemId = 0;
                double salePrice = 0;
                int lineNo = 0;
                for (int j = 0; j < detailParams.length; j++) {
                    final String xmlTag = detailParams[j];
                    final Object xmlValue = aMap.get(detailParams[j]);

                    // Matching is case-sensitive, so "qty" leaves "freeQty" alone, while a name
                    // like "qtyOrdered" would become "quantityOrdered".
                    final String xmlKey = xmlTag.replaceAll("sno", "rowNo")
                            .replaceAll("freeQty", "freeQty")
                            .replaceAll("pack", "iBarU")
                            .replaceAll("productCode", "itemId")
                            .replaceAll("qty", "quantity")
                            .replaceAll("goodsValue", "itemAmount")
                            .replaceAll("sellingPrice", "salePrice");

                    if (xmlKey.equals("itemId")) {
                        // parseInt throws on a missing or non-numeric value, which aborts the
                        // whole order.
                        itemId = Integer.parseInt(xmlValue.toString());
                        subJSonObj.put("itemReferenceCode", itemId);
                    }

                    if (xmlKey.equals("salePrice")) {
                        salePrice = Double.parseDouble(xmlValue.toString());
                    }

                    if (xmlKey.equals("rowNo")) {
                        lineNo = Integer.parseInt(xmlValue.toString());
                    }

                    // A positive free quantity adds a separate row numbered one after the current
                    // row, copying the itemId and salePrice seen so far. This relies on sno,
                    // productCode and sellingPrice being listed before freeQty, or the copies stay
                    // 0. Example: sno 3 and freeQty 2 give a row with rowNo 4, quantity 2 and
                    // freeQty 1. The free row enters the array before its paid row, which is
                    // appended after the column loop and keeps the original freeQty.
                    if (xmlKey.equals("freeQty") && (Integer.parseInt(xmlValue.toString()) > 0)) {
                        JSONObject freeItemJSon = subJSonInit();
                        lineNo = lineNo + 1;
                        freeItemJSon.put(xmlKey, 1);

                        freeItemJSon.put("rowNo", lineNo);
                        freeItemJSon.put("quantity", xmlValue);
                        freeItemJSon.put("itemId", itemId);
                        freeItemJSon.put("itemReferenceCode", itemId);
                        freeItemJSon.put("itemMarketPrice", salePrice);
                        freeItemJSon.put("salePrice", salePrice);

                        jsonarray.put(freeItemJSon);
                    }

                    // Every mapped column is written onto the row, replacing the defaults from
                    // subJSonInit.
                    subJSonObj.put(xmlKey, xmlValue);

                    logger.log(Level.INFO, " In dtl :-   " + detailParams[j] + " --- " + aMap.get(detailParams[j]));
                }
                jsonarray.put(subJSonObj);
            }

            // Replaces the empty orderItems object set by createDefaultOrder.
            inFinalObject.put("orderItems", jsonarray);

            final JSONObject json = new JSONObject();
            // Wrapping the order under salesOrder makes that the root element; org.json writes
            // each array entry as its own orderItems element.
            json.put("salesOrder", inFinalObject);
            return toXmlString(json);
        } catch (Exception e) {
            throw new Exception("Error on inserting values in json");
        }

    }

    private static String toXmlString(final JSONObject json) throws Exception {
        String xmlString;
        try {
            xmlString = XML.toString(json);
        } catch (Exception e) {
            throw new Exception("Error in constructing xml");
        }
        return xmlString;
    }

    /**
     * Builds the order header template: createdAt is the current time from getDateTime, status,
     * orderType and locationId are fixed values, and every other field is zero or empty until
     * buildXmlEntries fills it.
     */
    private static JSONObject createDefaultOrder() throws Exception {
        JSONObject defaultOrder = null;
        try {
            defaultOrder = new JSONObject();
            defaultOrder.put("orderItems", new JSONObject());
            defaultOrder.put("onlineReferenceNo", 0);
            defaultOrder.put("onlineChildReferenceNo", 0);
            defaultOrder.put("createdAt", getDateTime());
            defaultOrder.put("status", 80);

            defaultOrder.put("totalQuantity", 0);
            defaultOrder.put("totalFreeQty", 0);
            defaultOrder.put("totalAmount", 0);
            defaultOrder.put("paymentMode", 0);
            defaultOrder.put("totalTaxAmount", 0);
            defaultOrder.put("totalDiscountAmount", 0);
            defaultOrder.put("shippingId", "");
            defaultOrder.put("shippingName", "");
            defaultOrder.put("shippingAddress1", "");
            defaultOrder.put("shippingAddress2", "");
            defaultOrder.put("shippingPlace", "");
            defaultOrder.put("shippingState", "");
            defaultOrder.put("shippingCountry", "");
            defaultOrder.put("shippingPincode", "");
            defaultOrder.put("shippingMobile", "");
            defaultOrder.put("outletId", 0);
            defaultOrder.put("shippingEmail", "");
            defaultOrder.put("shippingCharge", 0);
            defaultOrder.put("shippingMethod", "");
            defaultOrder.put("shipmentItems", "");
            defaultOrder.put("shipmentWeight", "");
            defaultOrder.put("customerId", "");
            defaultOrder.put("customerName", "");
            defaultOrder.put("customerAddressLine1", "");
            defaultOrder.put("customerAddressLine2", "");
            defaultOrder.put("customerArea", "");
            defaultOrder.put("customerCity", "");
            defaultOrder.put("customerState", "");
            defaultOrder.put("customerCountry", "");
            defaultOrder.put("customerPincode", "");
            defaultOrder.put("customerMobile", "");
            defaultOrder.put("customerPhone", "");
            defaultOrder.put("customerEmail", "");
            defaultOrder.put("orderType", "WEB_SO");
            defaultOrder.put("itemRemarks", "");
            defaultOrder.put("locationId", 1);
            defaultOrder.put("orderRemarks", "");
            defaultOrder.put("orderPK", "");
        } catch (Exception e) {
            throw new Exception("Error on constructing Json object");
        }
        return defaultOrder;
    }

    /**
     * Template for one order line with every field zero or empty; a fresh one is made for each
     * product and each free-goods row.
     */
    public JSONObject subJSonInit() throws Exception {
        JSONObject subJSon;
        try {
            subJSon = new JSONObject();
            subJSon.put("rowNo", 0);
            subJSon.put("itemId", 0);
            subJSon.put("salePrice", 0);
            subJSon.put("quantity", 0);
            subJSon.put("suppliedQty", 0);
            subJSon.put("itemAmount", 0);
            subJSon.put("freeQty", 0);
            subJSon.put("taxPercentage", 0);
            subJSon.put("discountPercentage", 0);
            subJSon.put("iBarU", 0);
            subJSon.put("itemReferenceCode", 0);
            subJSon.put("orderPK", "");
            subJSon.put("itemMarketPrice", 0);
        } catch (Exception e) {
            throw new Exception("Error on constructing Json object");
        }
        return subJSon;
    }

    /**
     * Formats the current time in the JVM's default time zone as year-month-day with 24-hour time;
     * a new formatter is created on each call.
     */
    public static String getDateTime() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        final Date date = new Date();
        return dateFormat.format(date);
    }
}
