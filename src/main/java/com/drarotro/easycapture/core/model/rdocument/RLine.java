package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** One recognised line of a page: its words in reading order and its place (pixels). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RLine {

	private Rectangle rectangle;
	private List<RWord> element = new ArrayList<>();

	public RLine() {
	}

	public RLine(Rectangle rectangle, List<RWord> words) {
		this.rectangle = rectangle;
		this.element = new ArrayList<>(words);
	}

	/** The words of the line separated by one space. */
	public String text() {
		return element.stream().map(RWord::getText).collect(Collectors.joining(" "));
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	/** The words of the line. */
	public List<RWord> getElement() {
		return element;
	}

	public void setElement(List<RWord> element) {
		this.element = element == null ? new ArrayList<>() : element;
	}
}
