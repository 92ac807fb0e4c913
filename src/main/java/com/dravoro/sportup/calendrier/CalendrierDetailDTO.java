/*
 * Carries the full record of one race as plain string fields plus a nullable registration flag,
 * through a getter and setter per field that store and return values unchanged with no validation.
 * It holds the same fields as CalendrierDTO except num_evt, and adds distance, infos, affiche and
 * the org_ fields. Implementing Serializable lets an instance be written with Java serialization,
 * for example into an Intent extra or a Bundle.
 */
package com.dravoro.sportup.calendrier;

import java.io.Serializable;

/**
 * Class used to define the list containing the details of the running races.
 */

public class CalendrierDetailDTO implements Serializable {
	
	/**
	 * Pins the serialization version: an instance written with this value can be read back after
	 * field changes that serialization treats as compatible, while changing the number makes
	 * previously written instances fail to deserialize.
	 */
	private static final long serialVersionUID = 58409687792501803L;
	private String affiche;
	private String bi;
	private String course;
	private String date;
	private String dep;
	private String distance;
	private String evenement;
	private String infos;
	/**
	 * A Boolean object rather than a primitive, so it is null until set; code that unboxes
	 * getInscription() into a boolean throws a NullPointerException when it was never set.
	 */
	private Boolean inscription;
	private String lieu;
	private String num_course;
	/**
	 * The org_ fields are kept as raw strings, one per field, without any format checks, so an
	 * empty or null value passes through unchanged to whatever reads it.
	 */
	private String org_adr1;
	private String org_adr2;
	private String org_club;
	private String org_cp;
	private String org_email;
	private String org_fax;
	private String org_net;
	private String org_Nom;
	private String org_tel;
	private String org_ville;
	
	
	public String getAffiche() {
		return affiche;
	}
	public void setAffiche(String affiche) {
		this.affiche = affiche;
	}
	public String getBi() {
		return bi;
	}
	public void setBi(String bi) {
		this.bi = bi;
	}
	public String getCourse() {
		return course;
	}
	public void setCourse(String course) {
		this.course = course;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDep() {
		return dep;
	}
	public void setDep(String dep) {
		this.dep = dep;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getEvenement() {
		return evenement;
	}
	public void setEvenement(String evenement) {
		this.evenement = evenement;
	}
	public String getInfos() {
		return infos;
	}
	public void setInfos(String infos) {
		this.infos = infos;
	}
	public Boolean getInscription() {
		return inscription;
	}
	public void setInscription(
			Boolean inscription) {
		this.inscription = inscription;
	}
	public String getLieu() {
		return lieu;
	}
	public void setLieu(String lieu) {
		this.lieu = lieu;
	}
	public String getNum_course() {
		return num_course;
	}
	public void setNum_course(String num_course) {
		this.num_course = num_course;
	}
	public String getOrg_adr1() {
		return org_adr1;
	}
	public void setOrg_adr1(String org_adr1) {
		this.org_adr1 = org_adr1;
	}
	public String getOrg_adr2() {
		return org_adr2;
	}
	public void setOrg_adr2(String org_adr2) {
		this.org_adr2 = org_adr2;
	}
	public String getOrg_club() {
		return org_club;
	}
	public void setOrg_club(String org_club) {
		this.org_club = org_club;
	}
	public String getOrg_cp() {
		return org_cp;
	}
	public void setOrg_cp(String org_cp) {
		this.org_cp = org_cp;
	}
	public String getOrg_email() {
		return org_email;
	}
	public void setOrg_email(String org_email) {
		this.org_email = org_email;
	}
	public String getOrg_fax() {
		return org_fax;
	}
	public void setOrg_fax(String org_fax) {
		this.org_fax = org_fax;
	}
	public String getOrg_net() {
		return org_net;
	}
	public void setOrg_net(String org_net) {
		this.org_net = org_net;
	}
	public String getOrg_Nom() {
		return org_Nom;
	}
	public void setOrg_Nom(String org_Nom) {
		this.org_Nom = org_Nom;
	}
	public String getOrg_tel() {
		return org_tel;
	}
	public void setOrg_tel(String org_tel) {
		this.org_tel = org_tel;
	}
	public String getOrg_ville() {
		return org_ville;
	}
	public void setOrg_ville(String org_ville) {
		this.org_ville = org_ville;
	}
}
