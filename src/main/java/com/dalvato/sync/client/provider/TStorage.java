package com.dalvato.sync.client.provider;

/**
 * Plain holder for one storage record; fields are public and also reachable through the accessors.
 */
public class TStorage {
	public int _id;
	public int _type;
	public long _available_space;
	public long _occupied_space;
	public int _number;
	
	/**
	 * _id is not set here and keeps Java's default 0 until setId is called.
	 */
	public TStorage() {
		_type = 0;
		_available_space = 0;
		_occupied_space = 0;
		_number = 0;
	}
	
	/**
	 * _id is not set here either and stays 0.
	 */
	public TStorage(int a_Type, long a_AvailableSpace, long a_OccupiedSpace, int a_Number){
		_type = a_Type;
		_available_space = a_AvailableSpace;
		_occupied_space = a_OccupiedSpace;
		_number = a_Number;
	}
	/**
	 * @return the _type
	 */
	public int getType() {
		return _type;
	}
	/**
	 * @param _type the _type to set
	 */
	public void setType(int _type) {
		this._type = _type;
	}
	/**
	 * @return the _available_space
	 */
	public long getAvailableSpace() {
		return _available_space;
	}
	/**
	 * @param _available_space the _available_space to set
	 */
	public void setAvailableSpace(long _available_space) {
		this._available_space = _available_space;
	}
	/**
	 * @return the _occupied_space
	 */
	public long getOccupiedSpace() {
		return _occupied_space;
	}
	/**
	 * @param _occupied_space the _occupied_space to set
	 */
	public void setOccupiedSpace(long _occupied_space) {
		this._occupied_space = _occupied_space;
	}
	/**
	 * @return the _number
	 */
	public int getNumber() {
		return _number;
	}
	/**
	 * @param _number the _number to set
	 */
	public void setNumber(int _number) {
		this._number = _number;
	}
	
	/**
	 * There is no matching getter, so _id is read through the field directly.
	 */
	public void setId(int a_Id) {
		_id = a_Id;
	}
	
}
