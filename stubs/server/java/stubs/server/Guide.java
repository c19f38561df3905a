/*
 * Part of the backend stand-in (stands in for the channel's server): the channel's programmes
 * and its weekly schedule (data/programs.tsv, data/schedule.tsv), from which any day's guide, the
 * show on air and the show after it are worked out. Times are Europe/Rome local times.
 * A show's ids come from its date and its slot in the day, so they stay the same across runs:
 * eid = epoch day * 100 + slot, id = yyyyMMdd * 100 + slot.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Guide
{
	static final ZoneId ROME = ZoneId.of("Europe/Rome");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** A guide day starts at this time and ends at it the next morning, as the app counts days. */
	static final LocalTime DAY_START = LocalTime.of(6, 0);

	static final class Program
	{
		int obId;
		String title, subtitle, hashtag, description;
		boolean page;
	}

	static final class Show
	{
		Program program;
		LocalDate date;
		int slot;
		LocalDateTime start, end;

		int eid()
		{
			return (int) date.toEpochDay() * 100 + slot;
		}

		int id()
		{
			return (date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth()) * 100 + slot;
		}
	}

	private static final class Slot
	{
		LocalTime start, end;
		Program program;
	}

	final Map<Integer, Program> programs = new HashMap<Integer, Program>();
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final List<Slot>[] week = new List[8];

	Guide(Path dir) throws IOException
	{
		for(String[] r : tsv(dir.resolve("programs.tsv")))
		{
			Program p = new Program();
			p.obId = Integer.parseInt(r[0]);
			p.title = r[1];
			p.subtitle = r[2];
			p.hashtag = r[3];
			p.page = r[4].equals("y");
			p.description = r[5];
			programs.put(p.obId, p);
		}
		for(int d = 1; d <= 7; d++)
			week[d] = new ArrayList<Slot>();
		for(String[] r : tsv(dir.resolve("schedule.tsv")))
		{
			for(String part : r[0].split(","))
			{
				String[] range = part.split("-");
				for(int d = Integer.parseInt(range[0]); d <= Integer.parseInt(range[range.length - 1]); d++)
				{
					Slot s = new Slot();
					s.start = LocalTime.parse(r[1]);
					s.end = LocalTime.parse(r[2]);
					s.program = programs.get(Integer.parseInt(r[3]));
					week[d].add(s);
				}
			}
		}
		for(int d = 1; d <= 7; d++)
			Collections.sort(week[d], (a, b) -> a.start.minusHours(6).compareTo(b.start.minusHours(6)));
	}

	/**
	 * The shows of a guide day (06:00 to 06:00 the next morning), in order; none on a day named in
	 * the system property stubs.offair.
	 */
	List<Show> day(LocalDate date)
	{
		List<Show> shows = new ArrayList<Show>();
		for(String off : System.getProperty("stubs.offair", "").split(","))
			if(off.trim().equals(date.toString()))
				return shows;
		List<Slot> slots = week[date.getDayOfWeek().getValue()];
		for(int i = 0; i < slots.size(); i++)
		{
			Show s = new Show();
			s.program = slots.get(i).program;
			s.date = date;
			s.slot = i;
			s.start = date.atTime(slots.get(i).start);
			if(slots.get(i).start.isBefore(DAY_START))
				s.start = s.start.plusDays(1);
			s.end = s.start.toLocalDate().atTime(slots.get(i).end);
			if(!s.end.isAfter(s.start))
				s.end = s.end.plusDays(1);
			shows.add(s);
		}
		return shows;
	}

	/** The show on air at a time, or null. */
	Show at(LocalDateTime t)
	{
		for(LocalDate d : new LocalDate[] { t.toLocalDate(), t.toLocalDate().minusDays(1) })
			for(Show s : day(d))
				if(!s.start.isAfter(t) && s.end.isAfter(t))
					return s;
		return null;
	}

	/** The show after the given one, or null. */
	Show next(Show show)
	{
		for(LocalDate d : new LocalDate[] { show.date, show.date.plusDays(1) })
			for(Show s : day(d))
				if(!s.start.isBefore(show.end))
					return s;
		return null;
	}

	/** The show of an event id, or null. */
	Show event(int eid)
	{
		List<Show> shows = day(LocalDate.ofEpochDay(eid / 100));
		return eid >= 0 && eid % 100 < shows.size() ? shows.get(eid % 100) : null;
	}

	static LocalDateTime now()
	{
		return LocalDateTime.now(ROME);
	}

	/** Rows of a tab-separated data file, without blank lines and # comments. */
	static List<String[]> tsv(Path file) throws IOException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for(String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if(!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		return rows;
	}
}
