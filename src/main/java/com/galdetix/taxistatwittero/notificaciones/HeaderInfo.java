package com.galdetix.taxistatwittero.notificaciones;

import java.util.ArrayList;

/**
 * Un grupo de la lista de notificaciones: el título y sus textos.
 */
public class HeaderInfo {
	private String name;
	private ArrayList<DetailInfo> productList = new ArrayList<DetailInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<DetailInfo> getProductList() {
		return productList;
	}

	public void setProductList(ArrayList<DetailInfo> productList) {
		this.productList = productList;
	}
}
