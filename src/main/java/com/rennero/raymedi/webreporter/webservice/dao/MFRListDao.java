/*
 * Builds the manufacturer listing, reads and writes the two flags that decide whether its phone
 * and email columns are shown, and loads the contact details of the default company. getMfrList
 * first picks a data source from the company tran code, then calls getDisplaySettings to gate the
 * contact fields, then runs one item query per manufacturer. updateDisplaySettings writes the
 * flags that getDisplaySettings reads back as "1" or "0" values in project_properties. Every
 * method logs failures and returns the model or list it has built so far instead of throwing.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.model.ContactUsModel;
import com.rennero.raymedi.webreporter.webservice.model.MFRListModel;
import com.rennero.raymedi.webreporter.webservice.model.MfrItems;
import com.rennero.raymedi.webreporter.webservice.model.MfrSettingsModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MFRListDao {

    /**
     * Shared by all four methods; each catch block only logs here, so callers never see an
     * exception from this class.
     */
    private static final Logger mfrListLogger=Logger.getLogger("WebReporterUtil.class");

    /**
     * The outer loop walks the manufacturers that are allowed, and for each one the prepared item
     * query is rebound to its code. The result is never null: a failure before the loop gives an
     * empty list, and a failure inside it keeps the manufacturers added so far.
     */
    public static ArrayList<MFRListModel> getMfrList(){
        Connection conn=null;
        ResultSet rs=null,rs1=null;
        PreparedStatement ps1=null;
        ArrayList<MFRListModel> mfrList=new ArrayList<MFRListModel>();

        // The GROUP BY folds together rows that repeat the same code, name, phone, cell and email,
        // so each manufacturer appears once per distinct contact combination, sorted by name.
        String mfrQuery="Select Code,Name,Phone + CELL as Tel,Email as Mail from MFRMAST where isnull(allow,0) = 1 group by code,name,phone,cell,email order by name";
        // The derived table keeps only the highest MRP per product code and outlet, and the left
        // join keeps products with no PRODUCT rows at MRP 0; for example, MRP rows of 40 and 45 at
        // one outlet show 45.
        String mfrItemsQuery="Select name,pack,isnull(MRPValue,0) as MRP from promas as a left join (Select PCODE,max(MRP) as MRPValue,retail_outlet_id From PRODUCT Group by pcode,retail_outlet_id) as b on a.pcode = b.pcode and a.retail_outlet_id=b.retail_outlet_id where isnull(allow,0) = 1 and scode = ? order by name";

        // Falls back to jdbc/mydb unless the tran code check below picks a company-specific
        // source.
        String dataSourceName = "jdbc/"+"mydb",dstranCode;
        String additionalDB=ConnectionUtil.getDBConfigProperty("additional_db_list");

        try {
            dstranCode = DatabaseUtil.getString("Select prop_value from PROJECT_PROPERTIES where prop_name='DEFAULT_COMPANY_TRAN_CODE'");
            // This is a case-insensitive substring test, so tran code ABC with an
            // additional_db_list of "abc,xyz" switches to jdbc/abcdb.
            if(additionalDB.toUpperCase().contains(dstranCode.toUpperCase())){
                dataSourceName = "jdbc/"+dstranCode.toLowerCase()+"db";
            }

            conn = ConnectionUtil.getConnection(dataSourceName);
            // Uncommitted rows from other transactions can appear in the list.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED );

            // Prepared once on the chosen connection and reused for every manufacturer; only the
            // parameter changes per iteration.
            ps1 = conn.prepareStatement(mfrItemsQuery);

            try {
                // The settings come from the default connection, not from the tran code data
                // source chosen above.
                MfrSettingsModel mfrSettings=MFRListDao.getDisplaySettings();

                rs = DatabaseUtil.getResultSet(conn,mfrQuery);
                while(rs.next()){
                    MFRListModel mfrList_obj = new MFRListModel();
                    String mfrcode = rs.getString("code");
                    mfrList_obj.setmfrCode(mfrcode);
                    mfrList_obj.setmfrName(rs.getString("name"));
                    // When a flag is off, the field is simply never set on the model, so it keeps
                    // the model's default.
                    if(mfrSettings.isShowPhone()){
                        mfrList_obj.setmfrPhone(rs.getString("tel"));
                    }
                    if(mfrSettings.isShowEmail()){
                        mfrList_obj.setmfrEmail(rs.getString("mail"));
                    }
                    // Binding the current manufacturer's code makes rs1 hold only that
                    // manufacturer's items.
                    ps1.setString(1, mfrcode);
                    rs1 = ps1.executeQuery();
                    ArrayList<MfrItems> arrayList=new ArrayList<MfrItems>();
                    while(rs1.next()){
                        MfrItems mfrItems=new  MfrItems();
                        mfrItems.setname(rs1.getString("name"));
                        // The MRP is read as a string, so an item with no price comes through as
                        // its numeric 0 in text form.
                        mfrItems.setmrp(rs1.getString("mrp"));
                        mfrItems.setpack(rs1.getString("pack"));
                        arrayList.add(mfrItems);
                    }
                    mfrList_obj.setmfrItems(arrayList);
                    mfrList.add(mfrList_obj);
                }
            } catch (Exception e) {
                // A failure here ends the loop early, and the manufacturers already added stay in
                // the returned list.
                mfrListLogger.log(Level.INFO, "Exception while processing my", e);
            }finally{
                // Both result sets are closed before the outer finally closes the connection they
                // came from.
                try{
                    if(rs != null)rs.close();
                }catch(Exception e){
                    mfrListLogger.log(Level.INFO, "Exception while processing my", e);
                }
                try{
                    if(rs1 != null)rs1.close();
                }catch(Exception e){
                    mfrListLogger.log(Level.INFO, "Exception while processing my", e);
                }

            }
        }catch(Exception e){
            // This catches failures in the data source lookup or the connection, before any rows
            // are read, so the list stays empty.
            mfrListLogger.log(Level.INFO, "Exception while populating the mrf - items list ", e);
        }
        finally{
            try{
                if(conn != null)conn.close();
            }catch(Exception e){
                mfrListLogger.log(Level.INFO, "Exception while processing my", e);
            }
        }
        return mfrList;
    }

    /**Returns contact info.**/
    public static ContactUsModel getContactDetails(){
        // Created before the query, so an empty model is returned if the lookup fails or finds no
        // row.
        ContactUsModel contactus_obj = new ContactUsModel();
        ResultSet rs = null;
        Connection conn = null;
        try{
            conn = ConnectionUtil.getConnection();
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED );
            // The company code is matched against CMPCODE case-insensitively on both sides.
            String cmpCode=DatabaseUtil.getString("Select prop_value from PROJECT_PROPERTIES where prop_name='DEFAULT_COMPANY_CODE'");
            rs = DatabaseUtil.getResultSet( "Select * from Companymast where UPPER(CMPCODE) = UPPER('"+cmpCode+"')");
            // If several company rows match, each one overwrites the fields, so the last row wins.
            while(rs.next()){
                contactus_obj.setcmpName(rs.getString("CNAME"));
                contactus_obj.setcmpStreet(rs.getString("STREET"));
                contactus_obj.setcmpAddress(rs.getString("ADDRESS"));
                contactus_obj.setcmpPlace(rs.getString("PLACE"));
                mfrListLogger.info("BASE PRODUCTT:::::::"+InitWebReporterServlet.base_product);
                // Only when the base product is DE are the pin, phone, cell, pager, email, licence
                // and GIR fields filled in; otherwise only the name and address fields are set.
                if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product.toUpperCase())){
                    contactus_obj.setcmpPin(rs.getString("PIN"));
                    contactus_obj.setcmpPhone(rs.getString("PHONE"));
                    contactus_obj.setcmpCell(rs.getString("CELL"));
                    contactus_obj.setcmpPager(rs.getString("PAGER"));
                    contactus_obj.setcmpEmail(rs.getString("EMAIL"));
                    contactus_obj.setcmpLicno1(rs.getString("DLNO1"));
                    contactus_obj.setcmpLicno2(rs.getString("DLNO2"));
                    contactus_obj.setcmpGirno(rs.getString("GIRNO"));
                }
            }
        }catch(Exception e){
         mfrListLogger.log(Level.SEVERE,"Exception while fetching the contact details ",e);
     }finally{
         try{
             if(conn != null)conn.close();
         }catch(Exception e){
             mfrListLogger.log(Level.SEVERE,"Exception while closing connection: ",e);
         }
         try{
             if(rs != null)rs.close();
         }catch(Exception e){
             mfrListLogger.log(Level.SEVERE,"Exception while closing result set: ",e);
         }
     }
     return contactus_obj;
 }

    /**Returns display settings info.**/
    public static MfrSettingsModel getDisplaySettings(){
        // A property row that is missing leaves its flag at the model's default.
        MfrSettingsModel mfrList_obj = new MfrSettingsModel();
        String SQL_QUERY ="Select * from project_properties where PROP_NAME in ('MFRLIST_SHOW_PHONE','MFRLIST_SHOW_EMAIL')";
        ResultSet rs = null;
        Connection conn = null;
        try{
            conn = ConnectionUtil.getConnection();
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED );
            rs = DatabaseUtil.getResultSet(SQL_QUERY);
            while(rs.next()){
                // Only the exact value "1" (case is irrelevant for a digit) turns a flag on; "0",
                // "Y" or NULL all give false.
                if("MFRLIST_SHOW_PHONE".equalsIgnoreCase(rs.getString("PROP_NAME"))){
                    mfrList_obj.setShowPhone("1".equalsIgnoreCase(rs.getString("PROP_VALUE")));
                }else if("MFRLIST_SHOW_EMAIL".equalsIgnoreCase(rs.getString("PROP_NAME"))){
                    mfrList_obj.setShowEmail("1".equalsIgnoreCase(rs.getString("PROP_VALUE")));
                }
            }
        }catch(Exception e){
         mfrListLogger.log(Level.SEVERE,"Exception while fetching the display settings details ",e);
     }finally{
         try{
             if(conn != null)conn.close();
         }catch(Exception e){
             mfrListLogger.log(Level.SEVERE,"Exception while closing connection: ",e);
         }
         try{
             if(rs != null)rs.close();
         }catch(Exception e){
             mfrListLogger.log(Level.SEVERE,"Exception while closing result set: ",e);
         }
     }
     return mfrList_obj;
 }


    /**Updates display setting changes in the db.**/
    public static WebServiceStatus updateDisplaySettings(MfrSettingsModel mrpSettingsModel){
        WebServiceStatus status = WebServiceStatus.success();
        Connection conn = null;
        PreparedStatement ps = null;
        try{
            conn = ConnectionUtil.getConnection();
            // Two batch entries share one statement, and both update existing rows only; a missing
            // property row is not created.
            ps = conn.prepareStatement("update project_properties set prop_value=? where prop_name=?");
            // The boolean is stored as "1"/"0", the same form getDisplaySettings tests for.
            if(mrpSettingsModel.isShowEmail()){
                ps.setString(1, "1");
            }else{
                ps.setString(1, "0");
            }
            ps.setString(2, "MFRLIST_SHOW_EMAIL");
            ps.addBatch();
            if(mrpSettingsModel.isShowPhone()){
                ps.setString(1, "1");
            }else{
                ps.setString(1, "0");
            }
            ps.setString(2, "MFRLIST_SHOW_PHONE");
            ps.addBatch();
            ps.executeBatch();

        }catch(Exception ex){
            mfrListLogger.log(Level.SEVERE,"Unexpected exception while updating display settings: ",ex);
        }finally{
            try{
                if(conn != null)conn.close();
            }catch(Exception e){
                mfrListLogger.log(Level.SEVERE,"Exception while closing connection: ",e);
            }
        }
        return status;

    }
}
