/*
 * Plain holder of one group. detailList starts as an empty list, and the getter returns that same
 * list, so callers add children by appending to it. setDetailList replaces the list outright.
 */
package com.galdetix.taxistatwittero.notificaciones;

import java.util.ArrayList;

/**
 * Un grupo de la lista de notificaciones: el título y sus textos.
 */
public class HeaderInfo {
	private String name;
	private ArrayList<DetailInfo> detailList = new ArrayList<DetailInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<DetailInfo> getDetailList() {
		return detailList;
	}

	public void setDetailList(ArrayList<DetailInfo> detailList) {
		this.detailList = detailList;
	}
}
