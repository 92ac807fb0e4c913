/*
 * Holds one race row of the calendar as plain string fields plus a registration flag, with a
 * getter and setter per field that store and return values unchanged. DCCalendrierCourseActivity
 * builds one per list map whose NUM_EVT matches the selected event, copying the COURSE, BI, DATE,
 * DEP, EVENEMENT, LIEU, NUM_EVT and NUM_COURSE entries.
 */
package com.dravoro.sportup.calendrier;

/**
 * Class used to define the list containing the running races.
 */

public class CalendrierDTO {
	
	private String course;
    private String date;
    private String dep;
    private String lieu;
    private String bi;
    /**
     * Compared with the selected event number to choose which rows are shown, so several races can
     * share one num_evt.
     */
    private String num_evt;
    private String num_course;
    /**
     * A Boolean object, so it stays null until set; the course activity sets true only when the
     * INSC entry equals "OUI" exactly, otherwise false.
     */
    private Boolean inscription;
    private String evenement;
    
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
	
	public String getNum_evt() {
		return num_evt;
	}
	
	public void setNum_evt(String num_evt) {
		this.num_evt = num_evt;
	}

	public String getNum_course() {
		return num_course;
	}
	
	public void setNum_course(String num_course) {
		this.num_course = num_course;
	}
	
	public Boolean getInscription() {
		return inscription;
	}
	
	public void setInscription(Boolean inscription) {
		this.inscription = inscription;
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
	
	public String getLieu() {
		return lieu;
	}
	
	public void setLieu(String lieu) {
		this.lieu = lieu;
	}
	
	public String getBi() {
		return bi;
	}
	
	public void setBi(String bi) {
		this.bi = bi;
	}    
}
