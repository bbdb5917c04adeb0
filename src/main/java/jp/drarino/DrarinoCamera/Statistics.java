/*
 * Holds one statistics record as four nullable boxed fields: id, counts, item and period. It
 * offers an empty constructor, an id-only constructor and a full constructor, plus a getter and
 * setter for each field.
 */
package jp.drarino.DrarinoCamera;

public class Statistics {
	private Long id;
	private Integer counts;
	private Integer item;
	private Integer period;

	public Statistics() {
	}

	public Statistics(Long id) {
		this.id = id;
	}

	public Statistics(Long id, Integer counts, Integer item, Integer period) {
		this.id = id;
		this.counts = counts;
		this.item = item;
		this.period = period;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getCounts() {
		return counts;
	}

	public void setCounts(Integer counts) {
		this.counts = counts;
	}

	public Integer getItem() {
		return item;
	}

	public void setItem(Integer item) {
		this.item = item;
	}

	public Integer getPeriod() {
		return period;
	}

	public void setPeriod(Integer period) {
		this.period = period;
	}

}
