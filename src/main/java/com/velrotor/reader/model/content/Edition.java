/*
 * A node in a tree of folders and editions, shown by the region selector and image views. A parent
 * keeps its children in a list created on first add, and each child points back to its parent. A
 * node may carry a Provisional, which image locations and the title fall back to. Image locations
 * are chosen in a fixed order: an explicit image path first, then the provisional, then a demo
 * cover for nodes marked as leaves.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;

import java.io.Serializable;
import java.util.ArrayList;

public class Edition implements RegionSelectorFragment.KioskSelectable, ImageContainer, Serializable {

	private static final String TAG = Edition.class.toString();

	private String id;
	private String name;
	private String customer;
	private String image;
	private ArrayList<Edition> editions;
	private Edition parent;
	private Provisional provisional;
	/**
	 * Only setProvisional sets this, making it true when given a null provisional; a node never
	 * passed to setProvisional stays false.
	 */
	private boolean isLeafNode = false;
	private String catalog;
	private String version;
	private String date;
	private String imageFileName;

	//Constructors
	public Edition(String id) {
		this.id = id;
	}

	/**
	 * This is used to return the remote location for an edition
	 * On edition is selected if a provisional is loaded
	 */
	public String getOnlineLocation(Context context, Bitmaps filenameSpec) {
		String result = null;
		// A non-empty image string comes first, then the provisional's location, then the demo
		// cover URL for leaf nodes; a node with none of these returns null.
		if(this.image != null && (!"".equals(this.image))) {
			result = image;			//Text based images on folders
		} else if(this.provisional != null) {
			result = provisional.getOnlineLocation(context, filenameSpec);		//Leaf nodes just redirects to the provisional
		} else if (isLeafNode) {
			result = context.getResources().getString(R.string.url_demo_cover);
			setImageFileName(result);
		}
		return result;
	}

	public String getLocalLocation(Context context, Bitmaps filenameSpec){
		String output = null;
		if(this.image != null && (!"".equals(this.image))) {
			setImageFileName(image);
			// The local path is formatted from the customer, this node's id and the last path
			// segment of the image.
			output = context.getString(R.string.local_url_structure, this.customer, this.id, imageFileName);
		} else if(this.provisional != null) {
			output = provisional.getLocalLocation(context, filenameSpec);
		} else if (isLeafNode) {
			setImageFileName(context.getResources().getString(R.string.url_demo_cover));
			output = context.getString(R.string.local_url_structure, this.customer, this.id, this.imageFileName);
		}
		return output;
	}

	public Provisional getProvisional() {
		return provisional;
	}

	public void setProvisional(Provisional provisional) {
		this.provisional = provisional;
		this.isLeafNode = this.provisional == null;
	}

	public String getTitle(Context context) {
		// When name is null the title comes from the provisional, which must then be set.
		return this.name != null ? this.name : this.provisional.getTitle(context);
	}

	//Editions
	public void addEdition(Edition subEdition){
		if (this.editions == null) {
			this.editions = new ArrayList<Edition>(1);
		}
		this.editions.add(subEdition);
	}

	public boolean hasParent() {
		return this.parent!=null;
	}

	public boolean hasSubFolders() {
		return (this.editions != null && this.editions.size() > 0);
	}

	//Getters & setters
	public Edition getParent() {
		return parent;
	}

	public void setParent(Edition parent) {
		this.parent = parent;
	}

	public ArrayList<Edition> getEditions() {
		return this.editions;
	}
	
	/**
	 * Looks two levels down, at the children of the first child, so the first child and its list
	 * must exist; nodes with the leaf flag set are left out.
	 */
	public ArrayList<Edition> getNonEmptyEditions(){
		ArrayList<Edition> arrayList=new ArrayList<Edition>();
		for(Edition edition : this.editions.get(0).getEditions()){
			if(!edition.isLeafNode)
			    arrayList.add(edition);
		}
		return arrayList;
	}

	public String getId() {
		return id;
	}
	
	public String getName(){
		return name;
	}

	@Override
	public String getPrefix() {
		return customer;
	}

	@Override
	public String getFolderId() {
		return id;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getCustomer(){
		return customer;
	}
	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
		setImageFileName(this.image);
	}

	private void setImageFileName(String image) {
		if (image != null) {
			// Keeps the text after the last '/', e.g. "covers/a/front.png" gives "front.png".
			// Without a slash, lastIndexOf returns -1 and the whole string is kept. A null image
			// leaves the previous name unchanged.
			int i = image.lastIndexOf("/");
			this.imageFileName = image.substring(i+1);
		}
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Edition edition = (Edition) o;

		if (customer != null ? !customer.equals(edition.customer) : edition.customer != null) return false;
		if (editions != null ? !editions.equals(edition.editions) : edition.editions != null) return false;
		if (id != null ? !id.equals(edition.id) : edition.id != null) return false;
		if (image != null ? !image.equals(edition.image) : edition.image != null) return false;
		if (name != null ? !name.equals(edition.name) : edition.name != null) return false;
		// The parent is compared by id only: comparing it in full would compare its editions list,
		// which contains this node, and recurse back here.
		if (parent != null ? (edition.parent == null || (parent.id != null ? !parent.id.equals(edition.parent.id) : edition.parent.id != null)) : edition.parent != null) return false;
		if (provisional != null ? !provisional.equals(edition.provisional) : edition.provisional != null) return false;
		if (catalog != null ? !catalog.equals(edition.catalog) : edition.catalog != null) return false;
		if (version != null ? !version.equals(edition.version) : edition.version != null) return false;
		if (date != null ? !date.equals(edition.date) : edition.date != null) return false;

		return true;
	}

	/**
	 * Uses a subset of the fields that equals compares, leaving out version and date, so equal
	 * nodes still hash alike; the parent again contributes only its id.
	 */
	public int hashCode() {
		int result;
		result = (provisional != null ? provisional.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (customer != null ? customer.hashCode() : 0);
		result = 31 * result + (image != null ? image.hashCode() : 0);
		result = 31 * result + (editions != null ? editions.hashCode() : 0);
		result = 31 * result + (parent != null && parent.id != null ? parent.id.hashCode() : 0);
		result = 31 * result + (catalog != null ? catalog.hashCode() : 0);
		return result;
	}

	public int compareTo(Object o) {
		return this.name.compareTo(((Edition) o).name);
	}
}
