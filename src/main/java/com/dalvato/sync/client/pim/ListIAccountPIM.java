/*
 * Keeps an ordered list of IAccountPIM objects and passes calls on to each of them. init hands the
 * context to every element, and getQuerySelection joins each element's fragment in insertion
 * order. The list is a raw ArrayList, so elements are cast back to IAccountPIM when read.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IAccountPIM;

import java.util.ArrayList;

/**
 * This class allow to manage several IAccountPIM. This class is usefull for
 * communication between the Contactlist and the IAccountPIM
 * A similar class exist for managing multiple Additional PIM.
 * 
 *
 */
public class ListIAccountPIM{
    /**
     * Trace tag definition.
     */
    private static final String TAG = "ListIAccountPIM - ";


    private Context mContext;
    
	/**
	 * Created here and never reassigned in this class, so the null checks below do not trigger on
	 * their own.
	 */
	private ArrayList mListIAccountPIM = new ArrayList();


	public void clear(){
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE",TAG + "clear : ");
        }
		if(mListIAccountPIM != null){
			mListIAccountPIM.clear(); 
		}
		else{
	        Log.e("CLONEPHONE",TAG + "clear error mListIAccountPIM null");
		}
	}

	/**
	 * A null argument is rejected with false. The same object can be added more than once, and
	 * each copy is then initialized and queried separately.
	 */
	public boolean add(IAccountPIM  a_IAccountPIM){
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE",TAG + "add : ");
        }
		if(a_IAccountPIM != null){
			if(mListIAccountPIM != null){
				return (mListIAccountPIM.add(a_IAccountPIM)); 
			}
			else{
		        Log.e("CLONEPHONE",TAG + "add error mListIAccountPIM null");			}
		}
		else{
	        Log.e("CLONEPHONE",TAG + "add error paremeter null");		}
		return false;
	}

	/**
	 * Removes the first element equal to the argument and returns false when there is none.
	 */
	public boolean remove(IAccountPIM  a_IAccountPIM){
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE",TAG + "remove : ");
        }
		if(a_IAccountPIM != null){
			if(mListIAccountPIM != null){
				return (mListIAccountPIM.remove(a_IAccountPIM)); 
			}
			else{
		        Log.e("CLONEPHONE",TAG + "remove error mListIAccountPIM null");			
		    }
		}
		else{
	        Log.e("CLONEPHONE",TAG + "remove error paremeter null");		
		}
		return false;
	}

	/**
	 * Only elements present at the time of the call are initialized. Anything added later has not
	 * received the context.
	 */
	@SuppressWarnings("unchecked")
	public void init(Object a_Context)
	{
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE",TAG + "init : ");
        }
		mContext = (Context) a_Context;
		if((mListIAccountPIM != null)&&(mListIAccountPIM.size() > 0)){
			IAccountPIM additionPIMClass;
				for( int i=0; i < mListIAccountPIM.size() ; i++){
					additionPIMClass = (IAccountPIM) mListIAccountPIM.get(i);
					additionPIMClass.init(mContext);
				}
		}
	}

	/**
	 * Fragments are joined with no separator, so "A" and "B" give "AB". An empty list gives "".
	 * a_Context is passed unchanged to each element.
	 */
	public String getQuerySelection(Object a_Context){
	    IAccountPIM accountPIMClass;
	    String sRet = "";
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE",TAG + "getQuerySelection");
        }
		if((mListIAccountPIM != null)&&(mListIAccountPIM.size() > 0)){
			for( int i=0; i < mListIAccountPIM.size() ; i++){
				accountPIMClass = (IAccountPIM) mListIAccountPIM.get(i);
				sRet = sRet + accountPIMClass.getQuerySelection(a_Context);
			}
		}
		return(sRet); 
	}
}
