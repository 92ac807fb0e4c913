/*
 * Plain serializable data holder: seventeen String fields and one int, each reached through a
 * matching getter and setter. Setters store the given value as is and getters return it, with no
 * checks, conversions or derived values. Strings start null and the int starts at 0 until a setter
 * runs. Because the class implements Serializable, a whole instance can travel as one value, for
 * example in an intent extra or a bundle.
 */
package com.dravoro.sportup.resultat;

import java.io.Serializable;

public class ResultatCoureurDTO implements Serializable{

    /**
     * A fixed value stops Java serialization from computing one from the class shape, so adding a
     * field still reads older streams and leaves the new field at its default.
     */
    private static final long serialVersionUID = 1L;

	private String general;
	private String dossard;
	private String temps;
	private String nom;
	private String prenom;
	private String total_cat;
	private String class_cat;
	private String cat;
	private String libre1;
	private String libre2;
	private String libre3;
	private String libre4;
	private String libre5;
	private String sorts;
	/**
	 * The only numeric field; it reads 0 until setNbResultat is called.
	 */
	private int nbResultat;
	private String evenement;
	private String course;
	private String club;
	public String getGeneral() {
		return general;
	}
	public void setGeneral(String general) {
		this.general = general;
	}
	public String getDossard() {
		return dossard;
	}
	public void setDossard(String dossard) {
		this.dossard = dossard;
	}
	public String getTemps() {
		return temps;
	}
	public void setTemps(String temps) {
		this.temps = temps;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	public String getPrenom() {
		return prenom;
	}
	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}
	public String getTotal_cat() {
		return total_cat;
	}
	public void setTotal_cat(String total_cat) {
		this.total_cat = total_cat;
	}
	public String getClass_cat() {
		return class_cat;
	}
	public void setClass_cat(String class_cat) {
		this.class_cat = class_cat;
	}
	public String getCat() {
		return cat;
	}
	public void setCat(String cat) {
		this.cat = cat;
	}
	public String getLibre1() {
		return libre1;
	}
	public void setLibre1(String libre1) {
		this.libre1 = libre1;
	}
	public String getLibre2() {
		return libre2;
	}
	public void setLibre2(String libre2) {
		this.libre2 = libre2;
	}
	public String getLibre3() {
		return libre3;
	}
	public void setLibre3(String libre3) {
		this.libre3 = libre3;
	}
	public String getLibre4() {
		return libre4;
	}
	public void setLibre4(String libre4) {
		this.libre4 = libre4;
	}
	public String getLibre5() {
		return libre5;
	}
	public void setLibre5(String libre5) {
		this.libre5 = libre5;
	}
	public String getSorts() {
		return sorts;
	}
	public void setSorts(String sorts) {
		this.sorts = sorts;
	}
	public int getNbResultat() {
		return nbResultat;
	}
	public void setNbResultat(int nbResultat) {
		this.nbResultat = nbResultat;
	}
	public String getEvenement() {
		return evenement;
	}
	public void setEvenement(String evenement) {
		this.evenement = evenement;
	}
	public String getCourse() {
		return course;
	}
	public void setCourse(String course) {
		this.course = course;
	}
	public String getClub() {
		return club;
	}
	public void setClub(String club) {
		this.club = club;
	}

}
