package com.dz.vitvit.chauffeur.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of mes_courses_chauffeurs: the driver's rides. Property names are the JSON keys.
 */
public class MesCoursesVo {
    private String status;
    private List<CourseVo> mes_courses = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<CourseVo> getMes_courses() {
        return mes_courses;
    }

    public void setMes_courses(List<CourseVo> mes_courses) {
        this.mes_courses = mes_courses;
    }
}
