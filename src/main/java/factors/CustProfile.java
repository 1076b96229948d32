package factors;

import Jama.Matrix;

import app.Connect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//this class is used to generate a customer profile
//the spend of each customer is weighted by the factor loadings and summed per factor
//each row corresponds to a single customer
//an original and a normalized profile table are written
public class CustProfile {
    
    /**
     * Builds factor profiles for customers in chunks of customer_id. rotation values 1 to 6 pick a
     * named loadings table. Any other value leaves the prefix empty, so the source becomes
     * "_loadings_"+pn+"_"+factors. When loadWrite is false, the factors argument is ignored.
     */
    public static void custProfile(int rotation, int factors,String pn,boolean loadWrite){
        //establish a connection object
        Connect conn = new Connect();
        //variables
        String loadName="";
        String finalLoadName="";
        
        if(loadWrite){
            switch(rotation){
                case 1: loadName = "varimax";
                    break;
                
                case 2: loadName = "parsimax";
                    break;
                
                case 3: loadName = "quartimax";
                    break;
                
                case 4: loadName = "equamax";
                    break;
                
                case 5: loadName = "geomin";
                    break;
                
                case 6: loadName = "infomax";
                    break;
                    
                default:
                    break;
            }

            loadName+="_loadings_"+pn+"_"+factors;
            finalLoadName="final_loadings_"+pn+"_"+factors;
            String sqlStatement = "DROP TABLE IF EXISTS "+finalLoadName+"; ";
            conn.runStatement(sqlStatement);
            sqlStatement = "CREATE TABLE "+finalLoadName+" AS SELECT * FROM "+loadName+"; ";
            sqlStatement+="GRANT ALL ON "+finalLoadName+" TO public";
            conn.runStatement(sqlStatement);
        }else{
            // When loadWrite is false, the existing table with suffix 16 is always used, whatever
            // factors says.
            finalLoadName="final_loadings_"+pn+"_"+16;
        }
        //get number of rows in loadings
        int rowCount = conn.getValue("SELECT COUNT(*) AS X FROM "+finalLoadName,"X");
                
        //get number of cols by counting the number of columns in the table
        int factorCount;
        if(loadWrite){
            factorCount=factors;
        }else{
            // Every column except the first three holds a factor, so 19 columns give 16 factors.
            int colCount = conn.getValue("SELECT COUNT(COLUMN_NAME) AS X FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '"+finalLoadName.toLowerCase()+"'","X");
            //note we use colCount-3 because of the columns ID,value 1,value 2
            factorCount=colCount-3;
        }
        
        Matrix loadMatrix = new Matrix(rowCount,factorCount);
            
        try{
            //cycle through resultset and put load values in long(row) matrix
            ResultSet rsgetLoadings = conn.runQuery("SELECT * FROM "+finalLoadName);
            while(rsgetLoadings.next()){
                // Column 1 is a 1-based row id and factor k is read from JDBC column k+4. Ids
                // outside 1..rowCount make set throw.
                for(int k=0;k<factorCount;k++){
                    //get results and put in matrix
                    loadMatrix.set(rsgetLoadings.getInt(1)-1,k,rsgetLoadings.getDouble(k+4));
                }
            }
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
        
        //get number of customers using proj list
        int customerCount = conn.getValue("SELECT COUNT(*) AS X FROM "+pn+"_customer_id","X");
        
        //process 100,000 customers at a time
        int chunkSize=100000;

        // Rounds up, so 250,000 customers give 3 chunks and the last one has 50,000 rows. With no
        // customers there are no chunks, and both profile tables stay empty.
        int chunkTotal=(int)Math.ceil((double) customerCount/chunkSize);
        int chunkRows=chunkSize;
         
        ResultSet rs;
        ResultSet rsCust;
        //this is the table names for the final table to be saved
        String OrigProfileName=pn+"_orig_profile";
        String NormProfileName=pn+"_norm_profile";
        
        //drop original profile if it exists
        try{
            conn.runQuery("DROP TABLE IF EXISTS "+OrigProfileName);
            //create the original profile table
            String sqlStatement = "CREATE TABLE "+OrigProfileName+" (customer_key CHAR (40), ";
            // The first factorCount-1 columns get a trailing comma and the last one closes the
            // list, so factorCount must be at least 1.
            for(int k=1;k<factorCount;k++){
                sqlStatement+="Factor_"+k+"  decimal(40,20), ";
            }
            sqlStatement+="Factor_"+factorCount+"  decimal(40,20))";

            conn.runStatement(sqlStatement);
        } catch(SQLException ex) {
                System.err.println(ex.getMessage());
        }
        
        //drop normalized profile if it exists
        try{
            conn.runQuery("DROP TABLE IF EXISTS "+NormProfileName);
            //create the normalized profile table
            String sqlStatement = "CREATE TABLE "+NormProfileName+" (customer_key CHAR (40), ";
            for(int k=1;k<factorCount;k++){
                sqlStatement+="Factor_"+k+"  decimal(40,20), ";
            }
            sqlStatement+="Factor_"+factorCount+"  decimal(40,20))";

            conn.runStatement(sqlStatement);
        } catch(SQLException ex) {
                System.err.println(ex.getMessage());
        }
        
        //process each customer chunk
        for(int chunk=1;chunk<=chunkTotal;chunk++){
            try{
                ArrayList<String> customerCode = new ArrayList<String>();
                
                // Only the last chunk ends at customerCount, so customer_id is taken to run
                // densely from 1 to the number of rows in pn_customer_id.
                if(chunk<chunkTotal){
                    System.out.println("Start: "+((chunk-1)*chunkSize+1)+" Finish: "+(chunk*chunkSize));
                    //sort by customer_id
                    rs=conn.runQuery("SELECT * FROM "+pn+"_spend WHERE customer_id >= "+((chunk-1)*chunkSize+1)+" AND customer_id <= "+(chunk*chunkSize)+" ORDER BY customer_id");
                    rsCust=conn.runQuery("SELECT DISTINCT(customer_key), customer_id FROM "+pn+"_spend WHERE customer_id >= "+((chunk-1)*chunkSize+1)+" AND customer_id <= "+(chunk*chunkSize)+" ORDER BY customer_id");
                }else{
                    System.out.println("Start: "+((chunkTotal-1)*chunkSize+1)+" Finish: "+customerCount);
                    rs=conn.runQuery("SELECT * FROM "+pn+"_spend WHERE customer_id >= "+((chunkTotal-1)*chunkSize+1)+" AND customer_id <= "+customerCount+" ORDER BY customer_id");
                    rsCust=conn.runQuery("SELECT DISTINCT(customer_key), customer_id FROM "+pn+"_spend WHERE customer_id >= "+((chunkTotal-1)*chunkSize+1)+" AND customer_id <= "+customerCount+" ORDER BY customer_id");

                    //adjust chunk rows as we near last calculation loop
                    chunkRows=customerCount-(chunkTotal-1)*chunkSize;
                }
                //spend matrix, loading rows x customers
                Matrix spendMatrix = new Matrix(rowCount,chunkRows);

                //cycle through the rs
                while(rs.next()){
                    // Column 5 is a 1-based loading row and column 4 is customer_id, shifted by
                    // the chunk start. For example, customer_id 100,005 in chunk 2 lands in column
                    // 4. If the same cell appears twice, the later row overwrites the earlier one.
                    spendMatrix.set(rs.getInt(5)-1,rs.getInt(4)-1-(chunk-1)*chunkSize,rs.getDouble(3));
                }
                
                //get all cust ids
                int j=0;
                // Slot j in customerCode must match column j of spendMatrix. That holds only if
                // customer_id runs without gaps inside the chunk, so the customer_id order of this
                // query lines up with the column offset used above.
                while(rsCust.next()){
                    customerCode.add(j,rsCust.getString(1));
                    j++;
                }
                
                //customer profile matrix c x factors
                Matrix custProfile = new Matrix(chunkRows,factorCount);
                //receive a spendmatrix...of which we multiply by loadings
                Matrix clusSpend = new Matrix(rowCount,1);
                Matrix fSpend = new Matrix(rowCount,factorCount);
                
                // Multiplying element-wise and then summing a column is a dot product of this
                // customer's spend with each loading column. For example, spend (2,0,3) with
                // loadings (0.5,0.1,-1) gives 1+0-3 = -2.
                for(j=0;j<chunkRows;j++){
                    //transfer customer column from spendmatrix to clusSpend
                    clusSpend.setMatrix(0, rowCount-1, 0, 0, spendMatrix.getMatrix(0, rowCount-1, j, j));
                    //now multiply clusspend by each factor
                    for(int l=0;l<factorCount;l++){
                        fSpend.setMatrix(0, rowCount-1, l, l, clusSpend.arrayTimes(loadMatrix.getMatrix(0, rowCount-1, l, l)));
                    }
                    //sum each factor for each customer and load them into custProfile
                    for(int l=0;l<factorCount;l++){
                        double fSum=0;
                        for(int k=0;k<rowCount;k++){
                            fSum=fSum+fSpend.get(k, l);
                        }
                        //insert into matrix
                        custProfile.set(j, l, fSum);
                    }
                }

                //normalized matrix
                Matrix normCustProfile = new Matrix(chunkRows,factorCount);
                
                //create another chunking for the database interface
                //divide chunk into 10 rows per submission
                //this builds the insert into group of 10 values
                String sqlOrigStatement = "";
                String sqlNormStatement = "";
                int nextBatchEnd=0;
                

                for(j=0;j<chunkRows;j++){
                    //begin normalization process
                    double[] arrayProfile=custProfile.getMatrix(j, j, 0, factorCount-1).getColumnPackedCopy();
                    double sumRowProfile=0.0;
                    //find sum of each row
                    for(int l=0;l<factorCount;l++){
                        sumRowProfile=sumRowProfile+arrayProfile[l];
                    }
                    //normalize custprofile and load the resulting array into normcustprofile matrix
                    normCustProfile.setMatrix(j, j, 0, factorCount-1, custProfile.getMatrix(j, j, 0, factorCount-1).times(1/sumRowProfile));
                    
                    //batch the insert statement
                    //organize batch end position
                    if(j==nextBatchEnd){
                        // Rows go out in INSERTs of up to 10. The end is clamped to chunkRows, so
                        // 25 rows give batches ending at 10, 20 and 25. A statement is sent only
                        // after its closing ");" is appended. nextBatchEnd is reset for every
                        // chunk.
                        sqlOrigStatement = "INSERT INTO "+OrigProfileName+" VALUES ";
                        sqlNormStatement = "INSERT INTO "+NormProfileName+" VALUES ";
                        nextBatchEnd+=10;
                        if (nextBatchEnd > chunkRows){
                            nextBatchEnd = chunkRows;
                        }
                    }
                    //escape quotes in the customer key
                    String escapedCode=String.valueOf(customerCode.get(j)).replace("'", "''");
                    sqlOrigStatement+="('"+escapedCode+"', ";
                    sqlNormStatement+="('"+escapedCode+"', ";
                    for(int k=0;k<factorCount-1;k++){
                        sqlOrigStatement+=custProfile.get(j, k)+", ";
                        sqlNormStatement+=normCustProfile.get(j, k)+", ";
                    }
                    //save last column matrix value
                    if(j==nextBatchEnd-1){
                        sqlOrigStatement+=custProfile.get(j, factorCount-1)+");";
                        sqlNormStatement+=normCustProfile.get(j, factorCount-1)+");";
                    }else{
                        sqlOrigStatement+=custProfile.get(j, factorCount-1)+"),";
                        sqlNormStatement+=normCustProfile.get(j, factorCount-1)+"),";
                    }
                    if(j==nextBatchEnd-1){
                        conn.runStatement(sqlOrigStatement);
                        conn.runStatement(sqlNormStatement);
                    }
                }
            } catch(SQLException ex) {
                throw new RuntimeException(ex);
            }  
        }
        
    }
    
    /**
     * Builds profiles for all customers in spend_temp_3 in a single pass over a map. Loadings are
     * copied from pn_varimax_loadings_rc. If rc is 0, the factor count is taken from the loadings
     * table's columns.
     */
    public static void custProfile(String pn,String lf,int rc){
        //establish connection object
        Connect conn = new Connect();
        String finalLoadName="";
        //variables
        finalLoadName=pn+"_final_loadings";
        // The incoming lf is replaced here, so the source table always follows this name.
        lf=pn+"_varimax_loadings_"+rc;
        int factors=rc;
        String sqlStatement = "DROP TABLE IF EXISTS "+finalLoadName+";";
        conn.runStatement(sqlStatement);
        sqlStatement = "CREATE TABLE "+finalLoadName+" AS SELECT * FROM "+lf+";";
        conn.runStatement(sqlStatement);
        
        //hash, custid,rowindex
        HashMap<String,Integer> customerHash = new HashMap<String,Integer>();
        //hash, itemid, colindex
        HashMap<String,Integer> itemHash = new HashMap<String,Integer>();
        //hash, rowindex, custid
        HashMap<Integer,String> customerLookupHash = new HashMap<Integer,String>();
        
        Statement stmtGetItemHash;
        Statement stmtGetCustomerHash;
        ResultSet rs;
        ResultSet rs2;
        
        try{
            stmtGetItemHash = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Items and customers get dense 0-based indices in sorted order. customerLookupHash is
            // the inverse map, used to write keys back out.
            rs = stmtGetItemHash.executeQuery("SELECT DISTINCT(id) FROM spend_temp_3 ORDER BY id;");
            int iter=0;
            while(rs.next()){
                itemHash.put(rs.getString(1),iter);
                iter++;
            }
            stmtGetItemHash.close();
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
        
        try{
            stmtGetCustomerHash = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs2 = stmtGetCustomerHash.executeQuery("SELECT DISTINCT(customer) FROM spend_temp_3 ORDER BY customer;");
            int iter=0;
            while(rs2.next()){
                customerHash.put(rs2.getString(1),iter);
                customerLookupHash.put(iter,rs2.getString(1));
                iter++;
            }
            stmtGetCustomerHash.close();
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
        
        //get number of rows in loadings
        System.out.println("SELECT COUNT(COLUMN_NAME) AS X FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '"+finalLoadName.toLowerCase()+"'");
        int itemCount = conn.getValue("SELECT COUNT(*) AS X FROM "+finalLoadName,"X");
        
        int colCount;
        //get number of cols by counting the number of columns in the table
        if(factors==0){
            // The table name is lower-cased to match how the catalog stores unquoted names. Four
            // columns are not factors, so 20 columns give 16 factors.
            colCount = conn.getValue("SELECT COUNT(COLUMN_NAME) AS X FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '"+finalLoadName.toLowerCase()+"'","X");
            //four of the columns are not factors
            factors = colCount-4;
        }
        System.out.println("c: "+itemCount+" f: "+factors);
        
        Matrix loadMatrix = new Matrix(itemCount,factors);
            
        try{
            //cycle through resultset and put load values in long(row) matrix
            ResultSet rsgetLoadings = conn.runQuery("SELECT * FROM "+finalLoadName);
            while(rsgetLoadings.next()){
                // Unlike the chunked method, column 1 is used directly as a 0-based row here. It
                // must agree with the item indices from itemHash, which address the rows of
                // spendMatrix.
                for(int k=0;k<factors;k++){
                    //get results and put in matrix
                    loadMatrix.set(rsgetLoadings.getInt(1),k,rsgetLoadings.getDouble(k+4));
                }
            }
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
        //get number of distinct customers
        int customerCount = customerHash.size();
        System.out.println("n: "+customerCount);
        
        //this is the table names for the final table to be saved
        String OrigProfileName=pn+"_orig_profile";
        String NormProfileName=pn+"_norm_profile";
        
        //drop original profile if it exists
        try{
            conn.runQuery("DROP TABLE IF EXISTS "+OrigProfileName);
            //create the original profile table
            sqlStatement = "CREATE TABLE "+OrigProfileName+" (customer_key CHAR (40), ";
            for(int k=1;k<factors;k++){
                sqlStatement+="Factor_"+k+"  decimal(40,20), ";
            }
            sqlStatement+="Factor_"+factors+"  decimal(40,20))";

            conn.runStatement(sqlStatement);
        } catch(SQLException ex) {
                System.err.println(ex.getMessage());
        }
        
        //drop normalized profile if it exists
        try{
            conn.runQuery("DROP TABLE IF EXISTS "+NormProfileName);
            //create the normalized profile table
            sqlStatement = "CREATE TABLE "+NormProfileName+" (customer_key CHAR (40), ";
            for(int k=1;k<factors;k++){
                sqlStatement+="Factor_"+k+"  decimal(40,20), ";
            }
            sqlStatement+="Factor_"+factors+"  decimal(40,20))";

            conn.runStatement(sqlStatement);
        } catch(SQLException ex) {
                System.err.println(ex.getMessage());
        }
        
        
         //get initial number of capacity
        int counter=conn.getValue("SELECT COUNT(*) AS X FROM spend_temp_3","X");
        //the capacity for this map is : n/0.75
        //increase to account for load factor
        counter = (int) (counter/0.75);
        // Picks the smallest power of two above rows/0.75. For example, 3,000,000 rows become
        // 4,000,000, giving 4,194,304. Sizing by row count, which is at least the customer count,
        // avoids rehashing while the map fills.
        int capacity=0;
        //determine this to be a powerof2 and assign to capacity
        for(int i=0; i<100;i++){
            if(Math.pow(2,i)>counter){
                capacity=(int)Math.pow(2,i);
                break;
            }
        }
        //populate Hash with supports
        System.out.println("Capacity: "+capacity);
        HashMap<Integer,HashMap<Integer,Double>> spendHash = new HashMap<Integer,HashMap<Integer,Double>>(capacity,3/4f);
        System.gc();
        
        Statement stmt2;
        
        try{
            stmt2 = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt2.executeQuery("SELECT customer, id, spend FROM spend_temp_3;");

            //cycle through the rs
            while(rs.next()){
                //if containskey(customer), simply retrieve and put next item
                if(spendHash.containsKey(customerHash.get(rs.getString(1)))){
                    //retrieve the matrix value corresponding to cust id and insert spend
                    spendHash.get(customerHash.get(rs.getString(1))).put(itemHash.get(rs.getString(2)), rs.getDouble(3));
                }else{
                    // The first row for a customer creates its inner map. A repeated item for the
                    // same customer overwrites the earlier spend, so the last row read wins.
                    HashMap<Integer, Double> updateHash = new HashMap<Integer, Double>();
                    updateHash.put(itemHash.get(rs.getString(2)), rs.getDouble(3));
                    spendHash.put(customerHash.get(rs.getString(1)), updateHash);
                }
            }
            stmt2.close();
        } catch(SQLException ex) {
            throw new RuntimeException(ex);
        }
        
            //rows are added in batches of 10 per insert statement
            int m=0;
            int nextBatchEnd=m;
            // HashMap iteration is not in customer order, so rows are written in hash order. m
            // counts across all customers. The final batch closes only when the number of entries
            // equals customerCount, which holds because both come from spend_temp_3.
            Iterator<Map.Entry<Integer,HashMap<Integer,Double>>> it2 = spendHash.entrySet().iterator();
            String sqlOrigStatement="";
            String sqlNormStatement="";
            while (it2.hasNext()) {
                Map.Entry<Integer,HashMap<Integer,Double>> pairs = it2.next();
                int custInt = pairs.getKey();

                // Matrices are rebuilt for each customer so values from the previous customer
                // never carry over.
                Matrix spendMatrix = new Matrix(itemCount,1);
                Matrix custProfile = new Matrix(1,factors);
                Matrix fSpend = new Matrix(itemCount,factors);
                double sumRowProfile=0;

                //key = item column in the matrix, value = spend
                for (Map.Entry<Integer, Double> entry : spendHash.get(custInt).entrySet()) {
                    //get the key
                    Integer clustInt = entry.getKey();
                    //add spend to matrix
                    spendMatrix.set(clustInt, 0, spendHash.get(custInt).get(clustInt));
                }

                //mutliply each entry in load matrix by spend matrix for each factor
                for(int k=0;k<factors;k++){
                    fSpend.setMatrix(0, itemCount-1, k, k, spendMatrix.arrayTimes(loadMatrix.getMatrix(0, itemCount-1, k, k)));
                }

                //sum each factor for each customer
                for(int k=0;k<factors;k++){
                    double fSum=0;
                    for(int o=0;o<itemCount;o++){
                        fSum=fSum+fSpend.get(o, k);
                    }
                    //insert into matrix
                    custProfile.set(0, k, fSum);
                    // The running total feeds normalization. A zero total gives Infinity or NaN in
                    // the normalized row.
                    sumRowProfile+=fSum;
                }
                //normalizing profile if nec
                Matrix normCustProfile = custProfile.times(1/sumRowProfile);

                //write to db
                //write original cust profile
                String lookupCode = customerLookupHash.get(custInt);

                try{
                    //start a new insert statement at each batch boundary
                    if(m==nextBatchEnd){
                        sqlOrigStatement = "INSERT INTO "+OrigProfileName+" VALUES ";
                        sqlNormStatement = "INSERT INTO "+NormProfileName+" VALUES ";
                        nextBatchEnd+=10;

                        // The clamp lets the last batch hold fewer than 10 rows, so it can close
                        // on the final customer.
                        if (nextBatchEnd>customerCount){
                            nextBatchEnd = customerCount;
                        }
                    }

                    //write the customer code, with quotes escaped
                    String escapedCode=String.valueOf(lookupCode).replace("'", "''");
                    sqlOrigStatement+="('"+escapedCode+"', ";
                    sqlNormStatement+="('"+escapedCode+"', ";

                    //write the row
                    for(int k=0;k<factors-1;k++){
                        sqlOrigStatement+=(custProfile.get(0, k))+", ";
                        sqlNormStatement+=normCustProfile.get(0, k)+", ";
                    }
                    //need to surround the last value with an ");" or "),"

                    if(m!=nextBatchEnd-1){
                        sqlOrigStatement+=(custProfile.get(0, factors-1))+"),";
                        sqlNormStatement+=normCustProfile.get(0, factors-1)+"),";
                    }else{
                        sqlOrigStatement+=(custProfile.get(0, factors-1))+");";
                        sqlNormStatement+=normCustProfile.get(0, factors-1)+");";
                    }
                    if(m==nextBatchEnd-1){
                        conn.runStatement(sqlOrigStatement);
                        conn.runStatement(sqlNormStatement);
                        
                        // The strings are cleared once sent, so the next batch starts from its own
                        // INSERT prefix.
                        sqlOrigStatement="";
                        sqlNormStatement="";
                    }
                    m++;

                } catch(Exception ex) {
                    System.err.println(ex.getMessage());
                }
                
            }
    }
    
}
