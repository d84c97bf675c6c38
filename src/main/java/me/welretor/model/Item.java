/*
 * Carries one session's fields, which parallel ItemTable's columns except favourite, which has no
 * field here. Because the class is Serializable, every field it keeps must be serializable too, as
 * String and Date are.
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A session of the event; a microsession names its session as parent.
 */
public class Item implements Serializable {

    private String id;
    private String name;
    private String description;
    private String location;
    private String colors;
    /**
     * ItemTable stores start and end as INTEGER columns, and its agenda URIs carry Date.getTime()
     * milliseconds.
     */
    private Date startDate;
    private Date endDate;
    /**
     * For a microsession, this is the id of its session. ItemTable's microsession URIs count
     * sessions per parent_id.
     */
    private String parentItemId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getColors() {
        return colors;
    }

    public void setColors(String colors) {
        this.colors = colors;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getParentItemId() {
        return parentItemId;
    }

    public void setParentItemId(String parentItemId) {
        this.parentItemId = parentItemId;
    }
}
