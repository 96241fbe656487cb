/*
 * Read handler that lists customers, or returns one customer by id, through the shared API
 * serializer. The customer query and the sales-man column depend on the global base product
 * setting. For each row it may add a "details" segment holding the bill count and credit balance.
 * With the "DE" product those figures come from the row itself, and otherwise they come from a
 * separate balance query. The isDeProduct flag is shared instance state: once a call sees the "DE"
 * product, it stays true for later calls on the same instance.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.util.POSDataAccessor;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javalite.common.Inflector;

public class Customer extends DefaultAPIRead {

	private static final Logger logger = Logger.getLogger("Customer.class");
	
	/**
	 * Set to true by processRead and never set back to false.
	 */
	private Boolean isDeProduct=false;

	@Override
	protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException, SQLException,
			DataAccessException, ModelDefinitionException {

		SerializerInterface serializer     = apiResponse.getSerializer();
		String[] selectedFields            = apiRequest.getFields();
		String orderBy                     = apiRequest.getOrderBy();
		String timeZone                    = apiRequest.getTenantTimeZoneId();
		int page                           = apiRequest.getPage();
		int numberOfRecordsPerPage         = apiRequest.getLimit();
		boolean singleRead                 = apiRequest.isSearchById();
		List searchCriteriaList            = getSearchCriteriaList();
		
		// Default balance query that returns a single row of zeros, used when the product is not
		// "DE".
		String tmpquery = "SELECT 0 AS creditBalance, 0 as noOfBills from DUAL";
		String salesManquery="REP";		
		
		if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
			// Ends with "LEDGERCODE = " so that a customer id can be appended. Bills are counted
			// only for TRANSTYPE 'S' or 'O'.
			tmpquery = "SELECT SUM(OUTSTANDING) AS creditBalance, SUM(CASE WHEN TRANSTYPE IN ('S','O') THEN 1 ELSE 0 END) as noOfBills from MOB_BILLWISEOUT where LEDGERCODE = ";
			isDeProduct = true;    		
			salesManquery="REPNAME";
		}
		
    	// The outer select over an aliased subquery lets search criteria and ordering use the
    	// alias names. creditDaysLeft is CUST_CRDAYS minus CUST_AGE when the credit days are
    	// positive, otherwise 0; for example, 30 and 12 give 18, while a null CUST_CRDAYS gives 0.
    	String customerQuery = "SELECT id, name, address1 , address2,noOfBills,area, mobile, creditLimit, creditDays, creditDaysLeft, loginId, isOffer, isQty, isFree, salesMan,salesManCode, syncTs,email, allowBilling, companyCode, customerAlias, status, multiCompanyCode, noOrderRemarks, onlineAutoBill, outstanding, gstNumber, aadharNumber, panNumber, isGstExempted, stateCode, isCreditAllowed,isVoucherLock,custPaymentMode,custChqPymtDays,beatCode,marketCode,areaCode,customerLatitude,customerLongtitude,custReceiptMode,tinNo,priceLevelId,Pincode,dealerDiscountApplicable,dueBillsLimit from(SELECT CUST_CODE as id, CUST_NAME as name, CUST_ADDR1 as address1, CUST_ADDR2 as address2, CUST_PLACE as area, CUST_PHONE as mobile, CUST_CRLIMIT as creditLimit, CUST_CRDAYS as creditDays, case when isnull(CUST_CRDAYS,0)>0 then (isnull(CUST_CRDAYS,0)-isnull(CUST_AGE,0)) else 0 end as creditDaysLeft, LOGIN_ID as loginId, SHOW_OFF as isOffer,SHOW_QTY as isQty, SHOW_FQTY as isFree,"+salesManquery+" as salesMan, REP_CODE as salesManCode, SYNC_TS as syncTs,email, ALLOW_BILLING as allowBilling, COMPANY_CODE as companyCode, CUSTOMER_ALIAS as customerAlias, STATUS as status, MULTI_COMPANY_CODE as multiCompanyCode, NO_ORDER_REMARKS as noOrderRemarks, ONLINE_AUTO_BILL as onlineAutoBill, OUTSTANDING as outstanding, GST_NO as gstNumber, AADHAR_NO as aadharNumber, PAN_NO as panNumber, IS_EXEMPTED as isGstExempted, STATE_CODE as stateCode,IS_Credit_Allowed as isCreditAllowed ,ISVOUCHERLOCK as isVoucherLock,CUSTPAYMENTMODE  as custPaymentMode ,CUSTCHQPYMTDAYS as custChqPymtDays ,BEATCODE as beatCode,MARKETCODE as marketCode,AREA as areaCode,Place_latitude as customerLatitude  , Place_longtitude as  customerLongtitude, no_of_sales_purc_bills as noOfBills,cust_receipt_mode as custReceiptMode,tin_no as tinNo,price_level_id as priceLevelId,Pincode as Pincode,dealer_disc_applies as dealerDiscountApplicable,due_bills_limit as dueBillsLimit  from CUSTOMERLIST)CUSTOMERLIST ";
		
		// Checked before anything is written, so a failed request sends no partial body.
		if(serializer == null){
			logger.log(Level.SEVERE,"Null serializer found for request"+apiRequest.getPathInfo());
			throw new DataAccessException("Null serializer found");
		}
		
		apiResponse.setStatus(200);
		
		Resource resource          = getFilteredResource();
		Connection c               = getConnection();
		ResultSet rs               = null;
		
		Segment rootSegment        = resource.getRootSegment();
		String plural              = resource.getId();
		int numberOfRecordsWritten = 0;
		int totalRecords           = 0;
		int totalPages             = 0;
		String writeQuery          = tmpquery;
		boolean isExist            = false;
		
		String[] writeFields =resource.getRootSegment().getAttributeNamesToShow(selectedFields);
		
		try{
			// A search by id writes a single record. Any other read writes a paged list with a
			// Content-Range header and a summary.
			boolean lisitingRecords = (singleRead ? false : true); 
			// The first next() both tells whether any row exists and positions the cursor on the
			// first row for the loop below.
			isExist                 = (rs = POSDataAccessor.findAll(searchCriteriaList, orderBy, page, numberOfRecordsPerPage, rootSegment.getIdAttributeName(),customerQuery, c)).next();
			
			if(isExist){	
				// The outer record is named with the plural resource id for lists and the
				// singularized id for a single read.
				String record = (lisitingRecords ? plural : Inflector.singularize(plural));
				serializer.writeRecordStart(record);
				if(lisitingRecords){					
					serializer.writeArrayStart();
					totalRecords = POSDataAccessor.getCount(searchCriteriaList,customerQuery, c);
					// The page count is rounded up: 45 records at 20 per page gives 3.
					totalPages   = (int)Math.ceil((totalRecords + 0.0)/(numberOfRecordsPerPage + 0.0));
					int startPos = APIUtils.getStartPosition(page, numberOfRecordsPerPage);					
				   	// The end of the range is clamped to the total. With startPos 40, a limit of
				   	// 20 and 45 records, lastPos is 45 and the header reads "41-45/45".
				   	int lastPos  = (startPos+numberOfRecordsPerPage > totalRecords ? totalRecords : startPos+numberOfRecordsPerPage);
					apiResponse.setHeader("Content-Range", (startPos + 1)+"-"+lastPos+"/"+totalRecords);
				}
				while(isExist){
					serializer.writeRecord(rs, resource.getRootSegment(),writeFields, timeZone, false);
					// Details are added only when the client asked for no specific fields.
					if(selectedFields == null){
						if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
							String outstanding = rs.getString("outstanding");
							String noOfBills   = rs.getString("noOfBills");						
							writeBalanceDetails(outstanding,noOfBills,serializer);						
						}else{
							// Outside the "DE" branch, the row id is appended only if isDeProduct
							// was set earlier; otherwise the zero-row query runs as is.
							writeQuery = (isDeProduct ? tmpquery+rs.getString("id") : tmpquery);
							writeBalanceDetails(writeQuery,serializer);
						}
					}
					numberOfRecordsWritten++;
					// The cursor is advanced before the record end is written, so the loop test
					// sees the next row.
					isExist =  rs.next();
					serializer.writeRecordEnd(record);
				}
				if(lisitingRecords){
					serializer.writeArrayEnd();
					serializer.writeSummary(numberOfRecordsWritten, totalRecords, page, numberOfRecordsPerPage, totalPages);
				}
				serializer.writeRecordEnd(record);
			}else{
				// With no rows the status stays 200 and an error code is written as raw text.
				serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
			}			
		}catch(SQLException sqlException){
			throw new DataAccessException("Error occurred while trying to read data", sqlException);
		}finally{
			// Only the customer result set is closed here.
			DBUtils.closeResultSet(rs);
		}
	}
	
	/*
	 * Writes the "details" segment with bill count and credit balance read by the given query
	 */
    
    private void writeBalanceDetails(String creditBalanceQuery,SerializerInterface serializer) throws IOException,SQLException, DataAccessException {    	
    	ResultSet balanceDetails  = null;  
    	boolean hasData           = false;
		try{
				serializer.writeSegmentStart("details", true);
				hasData = (balanceDetails = POSDataAccessor.findAll(null, null, 0, 0,"noOfBills",creditBalanceQuery, getConnection())).next();
				if(hasData){
				   while(hasData){
					 String creditBalance = "{\"noOfBills\" : "+balanceDetails.getString("noOfBills")+",\"creditBalance\" : "+balanceDetails.getString("creditBalance")+"}";				  
					 serializer.writeRaw(creditBalance);
					 hasData =  balanceDetails.next();
				 }
			   }
			   serializer.writeSegmentEnd("details", true);	
		}finally{
			DBUtils.closeResultSet(balanceDetails);
		}
    }
    
    /**
     * Writes the same "details" shape from values already read from the customer row, with no
     * query. For example, "5" and "1200.50" produce {"noOfBills" : 5,"creditBalance" : 1200.50}.
     */
    private void writeBalanceDetails(String balanceOut,String noOfBills,SerializerInterface serializer) throws IOException,SQLException, DataAccessException {
    	try{
				serializer.writeSegmentStart("details", true);
				String creditBalance = "{"+"\"noOfBills\" : "+noOfBills+",\"creditBalance\" : "+balanceOut+"}";
				serializer.writeRaw(creditBalance);
				serializer.writeSegmentEnd("details", true);
		}finally{
			DBUtils.closeResultSet(null);
		}

    }
}
