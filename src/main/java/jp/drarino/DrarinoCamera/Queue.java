/*
 * Plain value holder for a queued record: an id, a string payload, the time it was entered and an
 * integer type. All are nullable boxed values with getters and setters and no other behaviour.
 */
package jp.drarino.DrarinoCamera;

public class Queue {

    private Long id;
    private String data;
    private java.util.Date entered;
    private Integer type;

    public Queue() {
    }

    public Queue(Long id) {
        this.id = id;
    }

    /**
     * Sets every field at once; the no-argument constructor leaves all four null.
     */
    public Queue(Long id, String data, java.util.Date entered, Integer type) {
        this.id = id;
        this.data = data;
        this.entered = entered;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public java.util.Date getEntered() {
        return entered;
    }

    public void setEntered(java.util.Date entered) {
        this.entered = entered;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

}
