/*
 * Pairs a friend's name with a DataSet and exposes them to ksoap2 as property 0 (name) and
 * property 1 (dataset). RetrieveFDataSetFromSoap walks a reply whose children are each a (name,
 * dataset) record and builds one FriendDataSet per child, in reply order.
 */
package asi.app.earfly.dataacces;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/***
 * Represent a friend DataSet
 */
public class FriendDataSet implements KvmSerializable {
	private String name;
	private DataSet dataset;
	
    /**
     * A public, non-final static built by creating a DataSet; getPropertyInfo uses
     * DataSet.DATASET_CLASS instead.
     */
    public static Class DATASET_CLASS = new DataSet().getClass();

	public static Vector<FriendDataSet> RetrieveFDataSetFromSoap(SoapObject soap)
	{
		Vector<FriendDataSet> friendDataSets = new Vector<FriendDataSet>();
		for(int i=0; i<soap.getPropertyCount(); ++i)
		{
			// Each child must be a SoapObject with the name at index 0 and the dataset at index 1,
			// or a ClassCastException is thrown.
			SoapObject rec = (SoapObject)soap.getProperty(i);
			SoapObject datasetSoap = (SoapObject)rec.getProperty(1);
			String friendName = rec.getProperty(0).toString();
			DataSet ds = DataSet.RetrieveDataSet(datasetSoap);
			
			FriendDataSet dataset = new FriendDataSet(friendName, ds);
			friendDataSets.add(dataset);
		}
		return friendDataSets;
	}
	
	public FriendDataSet(String name, DataSet set){
		this.setName(name);
		this.setDataSet(set);
	}

	public DataSet getDataSet() {
		return dataset;
	}

	public String getName() {
		return name;
	}

	/**
	 * Indexes other than 0 and 1 give null.
	 */
	public Object getProperty(int index) {
        Object result = null;
        switch (index) {
        case 0:
            result = this.getName();
            break;
        case 1:
            result = this.getDataSet();
            break;
        
		}
        return result;
	}

	public int getPropertyCount() {
		return 2;
	}

	public void getPropertyInfo(int offset, Hashtable properties, PropertyInfo info) {
		switch (offset) 
		{
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			// Property 0 is serialized under the element name flydataid, even though it holds the
			// name.
			info.name = "flydataid";
			break;
		case 1:
			info.type = DataSet.DATASET_CLASS;
			info.name = "dataset";
			break;
		
		}
	}

	private void setDataSet(DataSet dataset) {
		this.dataset = dataset;
	}

	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Index 1 expects a SoapObject and parses it again; other indexes are ignored.
	 */
	public void setProperty(int index, Object value) {
        switch (index) {
        case 0:
            this.name = value.toString();
            break;
        case 1:
            this.dataset = DataSet.RetrieveDataSet((SoapObject)value);
            break;
	
        }

	}

}
