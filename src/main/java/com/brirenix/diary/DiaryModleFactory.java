/*
 * Builds fixed diary templates in code rather than from parsed data, each marked isLocal so
 * DiaryModleDownUtil reports success without downloading anything. Each method fills a new
 * DiaryModle with id, canvas size, resource ids and DiaryLabel entries whose type string is
 * "photo", "content", "date" or "age", plus container or caption groupings. Every call creates new
 * objects, so changing one returned template does not affect another.
 */
package com.brirenix.diary;

import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class DiaryModleFactory {

	/**
	 * The photo is centred horizontally, 30 + 580 + 30 = 640, and ends at y 80 + 580 = 660,
	 * exactly where the container starts.
	 */
	public static DiaryModle getType17() {
		DiaryModle DiaryModle = new DiaryModle();
		DiaryModle.isLocal = true;
		DiaryModle.id = "pld_17";
		DiaryModle.bgResId = R.drawable.diary_back_17;
		DiaryModle.thumbResId = R.drawable.diary_thumb_17;
		DiaryModle.width = 640;
		DiaryModle.height = 854;

		DiaryLabel photoLabel = new DiaryLabel();
		photoLabel.type = "photo";
		photoLabel.width = 580;
		photoLabel.height = 580;
		photoLabel.x = 30;
		photoLabel.y = 80;

		// The container spans y 660 to 660 + 194 = 854, the full canvas height, and holds the
		// content and date labels in sonList instead of giving them x and y.
		DiaryLabel animationContainer = new DiaryLabel();
		animationContainer.isContainer = true;
		animationContainer.x = 0;
		animationContainer.y = 660;
		animationContainer.width = 640;
		animationContainer.height = 194;

		DiaryLabel contentLabel = new DiaryLabel();
		contentLabel.type = "content";
		contentLabel.width = 640;
		contentLabel.leftmargin = 40;
		contentLabel.rightMargin = 40;
		contentLabel.fontSize = 36;
		contentLabel.color = 0x666666;
		contentLabel.fontFamily = "xjl_bold";
		// With 40 margins on each side the content text gets 640 - 40 - 40 = 560 of width, over at
		// most 2 lines.
		contentLabel.maxlines = 2;

		DiaryLabel dateLabel = new DiaryLabel();
		dateLabel.type = "date";
		dateLabel.align = 3;
		dateLabel.format = "#author# #date#";
		dateLabel.dateFormat = "yyyy.M.d";
		dateLabel.leftmargin = 40;
		dateLabel.rightMargin = 40;
		dateLabel.topMargin = 5;
		dateLabel.fontSize = 30;
		dateLabel.color = 0x666666;
		dateLabel.fontFamily = "xjl_bold";

		animationContainer.sonList = new ArrayList<DiaryLabel>();
		animationContainer.sonList.add(contentLabel);
		animationContainer.sonList.add(dateLabel);

		DiaryLabel ageLabel = new DiaryLabel();
		ageLabel.type = "age";
		ageLabel.format = "#name# • #age#";
		ageLabel.x = 40;
		ageLabel.y = 28;
		ageLabel.width = 1000;
		ageLabel.height = 1000;
		ageLabel.align = 5;
		ageLabel.color = 0x666666;
		ageLabel.fontSize = 24;

		DiaryModle.labelList = new ArrayList<DiaryLabel>();
		DiaryModle.labelList.add(photoLabel);
		DiaryModle.labelList.add(animationContainer);
		DiaryModle.labelList.add(ageLabel);

		return DiaryModle;
	}

	/**
	 * The photo covers the whole 640 x 854 canvas; no bgResId or thumbResId is set, and the text
	 * sits in a caption rather than in labelList.
	 */
	public static DiaryModle getNew1() {
		DiaryModle DiaryModle = new DiaryModle();
		DiaryModle.isLocal = true;
		DiaryModle.id = "new_1";
		DiaryModle.width = 640;
		DiaryModle.height = 854;

		DiaryLabel photoLabel = new DiaryLabel();
		photoLabel.type = "photo";
		photoLabel.width = 640;
		photoLabel.height = 854;
		photoLabel.x = 0;
		photoLabel.y = 0;

		// The caption spans x 100 to 612 and y 600 to 800; its content label keeps its own x, y
		// and size inside caption.labels.
		DiaryCaption caption = new DiaryCaption();
		caption.x = 100;
		caption.y = 600;
		caption.width = 512;
		caption.height = 200;

		DiaryLabel contentLabel = new DiaryLabel();
		contentLabel.type = "content";
		contentLabel.x = 160;
		contentLabel.y = 80;
		contentLabel.fontSize = 36;
		contentLabel.color = 0x666666;
		contentLabel.width = 320;
		contentLabel.height = 100;
		contentLabel.color = 0xff666666;

		caption.labels = new ArrayList<DiaryLabel>();
		caption.labels.add(contentLabel);

		DiaryModle.labelList = new ArrayList<DiaryLabel>();
		DiaryModle.labelList.add(photoLabel);

		DiaryModle.captions = new ArrayList<DiaryCaption>();
		DiaryModle.captions.add(caption);

		return DiaryModle;
	}

	/**
	 * Six equal photo slots in a 3 x 2 grid around a text band; the canvas is 914 high, taller
	 * than the 854 of the other templates.
	 */
	public static DiaryModle getDuoTu() {

		DiaryModle DiaryModle = new DiaryModle();
		DiaryModle.isLocal = true;
		DiaryModle.id = "duotu_1";
		DiaryModle.bgResId = R.drawable.duotu;
		DiaryModle.thumbResId = R.drawable.duotu_thumb;
		DiaryModle.width = 640;
		DiaryModle.height = 914;

		// date
		DiaryLabel dateLabel = new DiaryLabel();
		// The date, age and content labels fill the band between the first row, which ends at y 20
		// + 354 = 374, and the second row starting at 540.
		dateLabel.type = "date";
		dateLabel.x = 254;
		dateLabel.y = 490;
		dateLabel.width = 100;
		dateLabel.height = 30;
		dateLabel.fontSize = 12;
		dateLabel.color = 0xff333333;
		dateLabel.dateFormat = "dd/MMM,yyyy";
		dateLabel.align = 5;
		dateLabel.locale = "en_US";

		// age
		DiaryLabel ageLabel = new DiaryLabel();
		ageLabel.type = "age";
		ageLabel.x = 400;
		ageLabel.y = 420;
		ageLabel.width = 200;
		ageLabel.height = 30;
		ageLabel.fontSize = 20;
		ageLabel.color = 0xff333333;
		ageLabel.format = "#name# • #age#";
		ageLabel.align = 6;

		// content
		DiaryLabel contentLabel = new DiaryLabel();
		contentLabel.type = "content";
		contentLabel.x = 400;
		contentLabel.y = 440;
		contentLabel.width = 200;
		contentLabel.height = 64;
		contentLabel.fontSize = 20;
		contentLabel.color = 0xff333333;
		contentLabel.align = 9;

		// p1
		DiaryLabel photoLabel1 = new DiaryLabel();
		// Columns step by 208: 12, 12 + 208 = 220, 220 + 208 = 428, leaving a gap of 8 between
		// 200-wide slots and 12 at each edge, since 428 + 200 = 628.
		photoLabel1.type = "photo";
		photoLabel1.x = 12;
		photoLabel1.y = 20;
		photoLabel1.width = 200;
		photoLabel1.height = 354;
		// p2
		DiaryLabel photoLabel2 = new DiaryLabel();
		photoLabel2.type = "photo";
		photoLabel2.x = 220;
		photoLabel2.y = 20;
		photoLabel2.width = 200;
		photoLabel2.height = 354;
		// p3
		DiaryLabel photoLabel3 = new DiaryLabel();
		photoLabel3.type = "photo";
		photoLabel3.x = 428;
		photoLabel3.y = 20;
		photoLabel3.width = 200;
		photoLabel3.height = 354;

		// p4
		DiaryLabel photoLabel4 = new DiaryLabel();
		// The second row runs from y 540 to 540 + 354 = 894, leaving 20 below it on the 914 canvas
		// to match the first row's top margin of 20.
		photoLabel4.type = "photo";
		photoLabel4.x = 12;
		photoLabel4.y = 540;
		photoLabel4.width = 200;
		photoLabel4.height = 354;

		// p5
		DiaryLabel photoLabel5 = new DiaryLabel();
		photoLabel5.type = "photo";
		photoLabel5.x = 220;
		photoLabel5.y = 540;
		photoLabel5.width = 200;
		photoLabel5.height = 354;

		// p6
		DiaryLabel photoLabel6 = new DiaryLabel();
		photoLabel6.type = "photo";
		photoLabel6.x = 428;
		photoLabel6.y = 540;
		photoLabel6.width = 200;
		photoLabel6.height = 354;

		// Text labels are added before the photos, so list order differs from grid order.
		DiaryModle.labelList = new ArrayList<DiaryLabel>();
		DiaryModle.labelList.add(dateLabel);
		DiaryModle.labelList.add(ageLabel);
		DiaryModle.labelList.add(contentLabel);
		DiaryModle.labelList.add(photoLabel1);
		DiaryModle.labelList.add(photoLabel2);
		DiaryModle.labelList.add(photoLabel3);
		DiaryModle.labelList.add(photoLabel4);
		DiaryModle.labelList.add(photoLabel5);
		DiaryModle.labelList.add(photoLabel6);

		return DiaryModle;
	}

	/**
	 * Four photos carry sort values 0, 2, 3 and 4 separate from their list positions, and the last
	 * two also carry an angle.
	 */
	public static DiaryModle getDuoTu2() {
		DiaryModle DiaryModle = new DiaryModle();
		DiaryModle.isLocal = true;
		DiaryModle.id = "duotu_2";
		DiaryModle.bgResId = R.drawable.duotu2;
		DiaryModle.thumbResId = R.drawable.duotu_thumb;
		DiaryModle.width = 640;
		DiaryModle.height = 914;

		// photo
		DiaryLabel photoLabel1 = new DiaryLabel();
		photoLabel1.type = "photo";
		photoLabel1.x = 0;
		photoLabel1.y = 0;
		photoLabel1.width = 640;
		photoLabel1.height = 590;
		photoLabel1.sort = 0;

		// This slot starts at y 568, inside the first photo, which ends at 0 + 590 = 590, so the
		// two overlap by 22.
		DiaryLabel photoLabel2 = new DiaryLabel();
		photoLabel2.type = "photo";
		photoLabel2.x = 0;
		photoLabel2.y = 568;
		photoLabel2.width = 210;
		photoLabel2.height = 168;
		photoLabel2.sort = 2;

		DiaryLabel photoLabel3 = new DiaryLabel();
		photoLabel3.type = "photo";
		photoLabel3.x = 205;
		photoLabel3.y = 697;
		photoLabel3.width = 224;
		photoLabel3.height = 170;
		photoLabel3.sort = 3;
		photoLabel3.angle = -2;
		photoLabel3.sort = 3;

		// Its right edge at 403 + 250 = 653 lies 13 beyond the 640 canvas width.
		DiaryLabel photoLabel4 = new DiaryLabel();
		photoLabel4.type = "photo";
		photoLabel4.x = 403;
		photoLabel4.y = 618;
		photoLabel4.width = 250;
		photoLabel4.height = 184;
		photoLabel4.angle = 7;
		photoLabel4.sort = 4;

		DiaryModle.labelList = new ArrayList<DiaryLabel>();
		DiaryModle.labelList.add(photoLabel1);
		DiaryModle.labelList.add(photoLabel2);
		DiaryModle.labelList.add(photoLabel3);
		DiaryModle.labelList.add(photoLabel4);

		return DiaryModle;
	}
}
