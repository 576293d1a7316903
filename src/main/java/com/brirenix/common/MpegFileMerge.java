/*
 * Muxes, rotates and concatenates MP4 media with the mp4parser library. muxToMp4 wraps a raw H.264
 * stream and an optional AAC file into an MP4 in a temporary file. It then reopens that file,
 * stamps a rotation matrix into every track header and writes the result to the destination.
 * rotateMp4Video applies only that rotation step to an existing MP4. appendVideo joins several MP4
 * files end to end, with one combined track per audio and video kind.
 */
package com.brirenix.common;

import com.brirenix.MyApplication;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MpegFileMerge {
	public static void muxToMp4(String fileNameIn, String aacFileIn, String DestFile,
			int frameRate, int rotateDegree) throws IOException {
		Movie m = new Movie();
		FileDataSourceImpl h264ds = new FileDataSourceImpl(fileNameIn);
		// frameRate is passed with a tick of 1, so each sample lasts 1/frameRate seconds, e.g. 25
		// gives 40 ms frames.
		H264TrackImpl h264Track = new H264TrackImpl(h264ds, "eng", frameRate, 1);
		m.addTrack(h264Track);
		FileDataSourceImpl aacds = null;
		File f = new File(aacFileIn);
		long fsize = f.length();
		// A missing or empty AAC file has length 0 and is skipped, and a parse failure is
		// swallowed too; in both cases the output holds only video.
		if (fsize > 0) {
			try {
				aacds = new FileDataSourceImpl(aacFileIn);
				AACTrackImpl aacTrack = new AACTrackImpl(aacds);
				m.addTrack(aacTrack);
			} catch (Exception e) {

			}
		}
		Container out = new DefaultMp4Builder().build(m);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
		String d = sdf.format(new Date());

		// Intermediate file in the app directory, named from the current time to the millisecond;
		// it is deleted once the rotated copy is written.
		String mp4FileIn = MyApplication.getFilePath() + "/"+d+".mp4";
		FileOutputStream fos = new FileOutputStream(new File(mp4FileIn));
		out.writeContainer(fos.getChannel());
		fos.flush();
		fos.close();
		IsoFile isoFile = new IsoFile(mp4FileIn);
		Movie movie = new Movie();

		List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(
				TrackBox.class);
		// Starts at ROTATE_90, so any angle other than 0, 90, 180 or 270 (e.g. 45 or -90) ends up
		// rotated by 90.
		Matrix m1 = Matrix.ROTATE_90;
		switch (rotateDegree) {
		case 0:
			m1 = Matrix.ROTATE_0;
			break;
		case 90:
			m1 = Matrix.ROTATE_90;
			break;
		case 180:
			m1 = Matrix.ROTATE_180;
			break;
		case 270:
			m1 = Matrix.ROTATE_270;
			break;
		}
		// The matrix is set on the parsed header boxes in place, and writing isoFile below
		// serializes those edited boxes.
		for (TrackBox trackBox : trackBoxes) {
			trackBox.getTrackHeaderBox().setMatrix(m1);
			movie.addTrack(new Mp4TrackImpl("trak"
					+ trackBox.getTrackHeaderBox().getTrackId(), trackBox));
		}
		FileOutputStream fos1 = new FileOutputStream(new File(DestFile));
		isoFile.writeContainer(fos1.getChannel());
		isoFile.close();
		fos1.flush();
		fos1.close();
		File delf = new File(mp4FileIn);
		delf.delete();

		if (h264ds != null) {
			try {
				h264ds.close();
			} catch (Exception e) {

			}
		}
		if (aacds != null) {
			try {
				aacds.close();
			} catch (Exception e) {

			}
		}
	}

	public static void rotateMp4Video(String fileNameIn, String fileNameOut,
			int rotateDegree) throws IOException {

		IsoFile isoFile = new IsoFile(fileNameIn);
		Movie movie = new Movie();

		List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(
				TrackBox.class);
		// Same angle mapping as in muxToMp4: unlisted angles keep the ROTATE_90 default.
		Matrix m1 = Matrix.ROTATE_90;
		switch (rotateDegree) {
		case 0:
			m1 = Matrix.ROTATE_0;
			break;
		case 90:
			m1 = Matrix.ROTATE_90;
			break;
		case 180:
			m1 = Matrix.ROTATE_180;
			break;
		case 270:
			m1 = Matrix.ROTATE_270;
			break;
		}
		for (TrackBox trackBox : trackBoxes) {
			trackBox.getTrackHeaderBox().setMatrix(m1);
			movie.addTrack(new Mp4TrackImpl("trak"
					+ trackBox.getTrackHeaderBox().getTrackId(), trackBox));
		}
		FileOutputStream fos1 = new FileOutputStream(new File(fileNameOut));
		isoFile.writeContainer(fos1.getChannel());
		isoFile.close();
		fos1.flush();
		fos1.close();
	}

	public static void appendVideo(String[] mp4Files, String DestFile)
			throws IOException {
		Movie[] inMovies = new Movie[mp4Files.length];
		FileDataSourceImpl[] inSources = new FileDataSourceImpl[mp4Files.length];
		int index = 0;
		// index keeps inSources and inMovies aligned with mp4Files. A file that fails to open or
		// parse leaves a null movie and is skipped below, while its source, if it was opened, is
		// still closed in finally.
		for (String filename : mp4Files) {
			try {
				inSources[index] = new FileDataSourceImpl(filename);
				inMovies[index] = MovieCreator.build(inSources[index]);
			} catch (Exception e) {
				inMovies[index] = null;
			}
			index++;
		}
		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();

		for (Movie m : inMovies) {
			if (m != null) {
				for (Track t : m.getTracks()) {
					// Tracks are grouped by handler type. Any handler other than soun or vide is
					// dropped, and input order is kept, so the files play in array order.
					if (t.getHandler().equals("soun")) {
						audioTracks.add(t);
					}
					if (t.getHandler().equals("vide")) {
						videoTracks.add(t);
					}
				}
			}
		}

		Movie result = new Movie();
		// only append track kinds that are present
		if (audioTracks.size() > 0) {
			// With three inputs that each have audio and video, result gets one three-part audio
			// AppendTrack followed by one three-part video AppendTrack.
			result.addTrack(new AppendTrack(audioTracks
					.toArray(new Track[audioTracks.size()])));
		}
		if (videoTracks.size() > 0) {
			result.addTrack(new AppendTrack(videoTracks
					.toArray(new Track[videoTracks.size()])));
		}

		// Build and write errors are reported to the caller as an IOException.
		try {
			Container out = new DefaultMp4Builder().build(result);
			FileChannel fc = new RandomAccessFile(DestFile, "rw").getChannel();
			out.writeContainer(fc);
			fc.close();
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		} finally {
			// Sources are closed after the build and write, whether those succeeded or failed.
			for (FileDataSourceImpl ds : inSources) {
				if (ds != null) {
					try {
						ds.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

}
