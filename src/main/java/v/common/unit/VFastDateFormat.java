/*
 * Formats millisecond times and Dates by a letter pattern that is parsed once into an array of
 * Formater pieces. explainFormat turns each letter run, quoted literal or other character into one
 * piece. format sets a per-thread Calendar from CalendarThreadLocal to the time and lets each
 * piece append its text to a StringBuilder in pattern order. The summed len estimates size the
 * builder up front, and the only state changed while formatting is the calling thread's Calendar.
 */
package v.common.unit;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import v.common.helper.NumberHelper;

/**
 * 快速日期格式化
 * 
 */

public class VFastDateFormat {
	
	/**
	 * Fallback tables used when the locale's DateFormatSymbols give null or too few entries.
	 */
	private static final String[]
			DEF_AM_PMS={"AM", "PM", "HOUR"};
	
	/**
	 * Index 0 is blank so Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, indexes the table
	 * directly.
	 */
	private static final String[]
			DEF_WEEKDAYS={"",
			"sunday", "monday", "tuesday",
			"wednesday", "thursday", "friday",
			"saturday"};
	
	private static final String[]
			DEF_SHORT_WEEKDAYS={"",
			"sun", "mon", "tue",
			"wed", "thur", "fri",
			"sat"};
	
	/**
	 * Indexed by Calendar.MONTH, 0 to 11; the thirteenth entry covers calendars with a thirteenth
	 * month.
	 */
	private static final String[]
			DEF_MONTHS={"january", "february",
			"march", "april", "may", "june",
			"july", "august", "september",
			"october", "november", "december", 
			"undecimber"};
	
	private static final String[]
			DEF_SHORT_MONTHS={"jan", "feb",
			"mar", "apr", "may", "jun",
			"jul", "aug", "sep",
			"oct", "nov", "dec", 
			"undec"};
	
	/**
	 * Each thread gets its own Calendar because format overwrites its time.
	 */
	private final CalendarThreadLocal calendars;
	private final int length;
	private final Formater[] formaters;
	
	public VFastDateFormat(String format)
	{
		this(format, Locale.getDefault());
	}
	
	public VFastDateFormat(String format, Locale locale)
	{
		this(format, locale, TimeZone.getDefault());
	}
	
	public VFastDateFormat(
			String format, Locale locale,
			TimeZone timeZone)
	{
		this.calendars=new CalendarThreadLocal(
				locale, timeZone);
		
		this.formaters=explainFormat(
				format, locale);
		
		// Capacity estimate: a base of 4 plus the estimated length of every piece.
		int len=4;
		for (Formater f:this.formaters) {
			len+=f.len();
		}
		
		this.length=len;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public String format(long ms)
	{
		return format(new StringBuilder(
				this.length), this.
				calendars.get(), ms).toString();
	}
	
	public String format(Date date)
	{
		return format(new StringBuilder(
				this.length), this.
				calendars.get(), date.getTime()).toString();
	}
	
	public StringBuilder format(
			StringBuilder buf, long ms)
	{
		// Grows the caller's builder once so the appends that follow need not resize it.
		buf.ensureCapacity(buf.length()+this.length);
		
		return format(buf, this.
				calendars.get(), ms);
	}
	
	public StringBuilder format(
			StringBuilder buf, Date date)
	{
		buf.ensureCapacity(buf.length()+this.length);
		
		return format(buf, this.
				calendars.get(), date.getTime());
	}
	
	/**
	 * The given calendar is left set to ms afterwards; pieces read all fields from it.
	 */
	public StringBuilder format(
			final StringBuilder buf, 
			final Calendar calendar,
			final long ms)
	{
		calendar.setTimeInMillis(ms);
		
		for (final Formater f:this.formaters) {
			f.format(buf, calendar);
		}
		
		return buf;
	}
	
	/**
	 * Walks the pattern once; each case leaves i on the last character it consumed so the outer
	 * ++i starts the next token. A run is counted from its first letter, and on a different letter
	 * the inner loop steps i back by one. For example "yyyy-MM" yields a 4-wide year piece, a '-'
	 * piece and a 2-wide numeric month piece.
	 */
	private final static Formater[] explainFormat(
			final String fotmat, Locale locale)
	{
		final List<Formater> formaters=new LinkedList<Formater>();
		
		final DateFormatSymbols symbols=DateFormatSymbols.getInstance(
				locale);
		
		final int size=fotmat.length();
		
		int count;
		
		int field;
		
		char c, fc;
		
		Formater formater;
		StringBuilder sb;
		
		for (int i=0; i<size; ++i) {
			
			count=0;
			field=-1;
			formater=null;
			
			fc=fotmat.charAt(i);
			
			switch (fc) {
			// Quoted literal: text up to the next lone quote is kept as is, a doubled quote inside
			// gives one quote, and an empty pair gives a single quote, so 'o''clock' yields
			// o'clock. An unclosed quote takes the rest of the pattern.
			case '\'':
				//string
				sb=new StringBuilder();
				
				for (++i; i<size; ++i) {
					c=fotmat.charAt(i);
					
					//' Mark
					if(c=='\''){
						//double ' mark
						if(++i<size &&
								fotmat.charAt(i)=='\''){
							sb.append(c);
						}else{
							--i;
							break;
						}
					}else{
						sb.append(c);
					}
				}
				
				formater=new StrFormater(sb.length()>0?sb.toString():"'");// '' : single ' mark
				
				break;
			// Any run length gives the same AM/PM text.
			case 'a':
				//am or pm
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				formater=new AmPmTextFormater(symbols);
				
				break;
			case 'E':
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				//for week text
				formater=new WeekTextFormater(
						count, symbols);
				
				break;
			case 'G':
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)!=fc){
						--i;
						break;
					}
				}
				
				//for AD BC
				formater=new EraTextFormater();
				
				break;
			case 'X':
			case 'Z':
			// A run of any mix of z, Z and X forms one piece, styled by its first letter: z gives
			// the zone ID, Z gives +0800 and X gives +08:00.
			case 'z':
				//zone id or +0800 or +08:00
				
				for (; i<size; ++i) {
					if(((c=fotmat.charAt(i))=='z')
							|| c =='Z'
							|| c =='X'){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				//for timezone
				formater=new ZoneTextFormater(
						(fc=='z'), (fc!='Z'));
				
				break;
			case 'u':
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				//for week num
				formater=new WeekNumFormater(count);
				
				break;
			// 12-hour clock shown as 1 to 12.
			case 'h':
				//with 0 == 12
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				//for hour
				formater=new HourFormater(count);
				
				break;
			// 24-hour clock shown as 1 to 24.
			case 'k':
				//with 0 == 24
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				//for hour
				formater=new KourFormater(count);
				
				break;
			// Cases F to d fall through: the first matching case sets field, later ifs keep it,
			// and the shared run count in case d builds a numeric piece. For example "mm" sets
			// MINUTE and becomes a 2-wide number; Y and y both map to YEAR.
			case 'F':
				field=Calendar.DAY_OF_WEEK_IN_MONTH;
			case 'H':
				if(field==-1){
					field=Calendar.HOUR_OF_DAY;
				}
			case 'K':
				if(field==-1){
					field=Calendar.HOUR;
				}
			case 'm':
				if(field==-1){
					field=Calendar.MINUTE;
				}
			case 's':
				if(field==-1){
					field=Calendar.SECOND;
				}
			case 'S':
				if(field==-1){
					field=Calendar.MILLISECOND;
				}
			case 'Y':
			case 'y':
				if(field==-1){
					field=Calendar.YEAR;
				}
			case 'w':
				if(field==-1){
					field=Calendar.WEEK_OF_YEAR;
				}
			case 'W':
				if(field==-1){
					field=Calendar.WEEK_OF_MONTH;
				}
			case 'D':
				if(field==-1){
					field=Calendar.DAY_OF_YEAR;
				}
			case 'd':
				if(field==-1){
					field=Calendar.DATE;
				}
				
				for (; i<size; ++i) {
					c=fotmat.charAt(i);
					
					if(c==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				//for number
				formater=new DateNumFormater(
							count, field);
				
				break;
			// One or two M give a number, three give short names, four or more give full names.
			case 'M':
				
				for (; i<size; ++i) {
					if(fotmat.charAt(i)==fc){
						++count;
					}else{
						--i;
						break;
					}
				}
				
				formater=new MonthFormater(
						count, symbols);
				
				break;
			// Any other character, including letters not handled above, is copied as is.
			default:
				//for string
				formater=new CharFormater(fc);
			}
			
			//for add
			formaters.add(formater);
		}
		
		return formaters.toArray(
				new Formater[formaters.size()]);
	}
	
	private static interface Formater
	{
		
		/**
		 * 
		 * @param stringBuilder
		 * @param calendar
		 */
		public void format(
				final StringBuilder stringBuilder,
				final Calendar calendar);
		/**
		 * 预估长度
		 * 
		 * @return
		 */
		public int len();
	}
	
	private static final class CharFormater implements Formater
	{
		
		protected final char ch;
		
		public CharFormater(final char ch)
		{
			this.ch=ch;
		}
		
		@Override
		public void format(final StringBuilder stringBuilder, final Calendar calendar)
		{
			stringBuilder.append(this.ch);
		}
		
		@Override
		public int len()
		{
			return 1;
		}
	}
	
	private static final class StrFormater implements Formater
	{
		
		protected final String str;
		
		public StrFormater(final String str)
		{
			this.str=str;
		}
		
		@Override
		public void format(final StringBuilder stringBuilder, final Calendar calendar)
		{
			stringBuilder.append(this.str);
		}
		
		@Override
		public int len()
		{
			return this.str.length();
		}
	}
	
	/**
	 * Digits of getNum are written right to left into a region appended to the builder. A width
	 * above 1 fixes the region size: shorter numbers get leading zeros and longer ones keep only
	 * their low digits, so year 2024 at width 2 gives 24 and 7 at width 3 gives 007. A width of 1
	 * sizes the region to the digit count, up to 9.
	 */
	private static abstract class AbsDateNumFormater implements Formater
	{
		
		protected final int size;
		
		public AbsDateNumFormater(final int size)
		{
			this.size=size;
		}
		
		@Override
		public void format(final StringBuilder stringBuilder, final Calendar calendar)
		{
			int n=this.getNum(calendar);
			
			int i=stringBuilder.length(), j, k;
			
			if(this.size>1){
				
				k=i+this.size;
			}else{
				
				if(n<10){
					k=i+1;
				}else
				if(n<100){
					k=i+2;
				}else
				if(n<1000){
					k=i+3;
				}else
				if(n<10000){
					k=i+4;
				}else
				if(n<100000){
					k=i+5;
				}else
				if(n<1000000){
					k=i+6;
				}else
				if(n<10000000){
					k=i+7;
				}else
				if(n<100000000){
					k=i+8;
				}else{
					k=i+9;
				}
			}
			
			// The region is reserved first so digits can be placed by position from the right.
			stringBuilder.setLength(k);
			
			final char[] cs=NumberHelper.CHAR_64;
			
			for (j=k; j>i && n>0; n/=10) {
				stringBuilder.setCharAt(--j, cs[n%10]);
			}
			
			// Zeros fill the positions the digits did not reach, including the single position for
			// n = 0, which writes no digit above.
			for (; j>i; ) {
				
				stringBuilder.setCharAt(--j, '0');
			}
		}
		
		@Override
		public int len()
		{
			return (this.size>1?this.size:2);
		}
		
		protected abstract int getNum(Calendar calendar);
	}
	
	private static final class DateNumFormater extends AbsDateNumFormater
	{
		
		private final int field;
		
		public DateNumFormater(
				final int size, final int field)
		{
			super(size);
			this.field=field;
		}
		
		@Override
		protected int getNum(Calendar calendar)
		{
			return calendar.get(this.field);
		}
		
	}

	private static final class MonthFormater extends AbsDateNumFormater
	{
		private final String[] months;
		
		public MonthFormater(
				final int size, final DateFormatSymbols symbols)
		{
			super(size);
			
			String[] months=null;
			
			if(size>3){
				
				months=symbols.getMonths();
				
				if(months==null || months.length<12){
					months=DEF_MONTHS;
				}
			}else if(size>2){
				
				months=symbols.getShortMonths();
				
				if(months==null || months.length<12){
					months=DEF_SHORT_MONTHS;
				}
			}else{
				months=null;
			}
			
			this.months=months;
		}
		
		@Override
		public void format(final StringBuilder stringBuilder, final Calendar calendar)
		{
			// Names are indexed by MONTH, 0 to 11; numeric widths go through getNum, which adds 1.
			if(this.size>2){
				//month 0 ~ 11
				
				stringBuilder.append(
						this.months[calendar.get(
								Calendar.MONTH)]);
			}else{
				
				super.format(stringBuilder, calendar);
			}
		}
		
		@Override
		protected int getNum(Calendar calendar)
		{
			//month 0 ~ 11
			return calendar.get(
					Calendar.MONTH)+1;
		}
		
		@Override
		public int len()
		{
			// Name pieces are estimated by the length of the first month's name.
			return (this.size>2?
					this.months[0].length():this.size);
		}
	}
	
	/**
	 * day of week num : 1 (Monday) -> 7 (Sunday)
	 * 
	 * @see Calendar
	 * 
	 */
	private static final class WeekNumFormater extends AbsDateNumFormater
	{
		
		public WeekNumFormater(int size)
		{
			super(size);
		}
		
		@Override
		protected int getNum(Calendar calendar)
		{
			// Maps Calendar's 1 (Sunday) to 7 (Saturday) onto 1 (Monday) to 7 (Sunday): Sunday
			// gives (1+5)%7+1 = 7, Monday gives (2+5)%7+1 = 1, Saturday gives (7+5)%7+1 = 6.
			return (calendar.get(
					Calendar.DAY_OF_WEEK)+5)%7+1;
		}
	}
	
	/**
	 * hour num : 1 -> 12
	 * 
	 */
	private static final class HourFormater extends AbsDateNumFormater
	{
		
		public HourFormater(int size)
		{
			super(size);
		}
		
		@Override
		protected int getNum(Calendar calendar)
		{
			final int n=calendar.get(Calendar.HOUR);
			
			//0 -> 12
			return (n==0?12:n);
		}
		
	}
	
	/**
	 * kour num : 0 -> 24
	 * 
	 */
	private static final class KourFormater extends AbsDateNumFormater
	{
		
		public KourFormater(int size)
		{
			super(size);
		}
		
		@Override
		protected int getNum(Calendar calendar)
		{
			final int n=calendar.get(Calendar.HOUR_OF_DAY);
			
			//0 -> 24
			return (n==0?24:n);
		}
		
	}
	
	private static final class ZoneTextFormater implements Formater
	{
		/**
		 * time zone id
		 */
		protected final boolean isGeneral;
		
		/**
		 * test : +08:00
		 */
		protected final boolean isISO;
		
		public ZoneTextFormater(final boolean isGeneral, final boolean isISO)
		{
			super();
			
			this.isGeneral=isGeneral;
			this.isISO=isISO;
		}
		
		@Override
		public void format(final StringBuilder stringBuilder, final Calendar calendar)
		{
			if(this.isGeneral){
				
				stringBuilder.append(calendar.getTimeZone().getID());
			}else{
				//base 00:00
				//min -12:00
				//max  14:00
				
				//get ms, with daylight saving
				int n=calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET);
				
				//ms per minute
				n/=(1000*60);
				
				// n is the offset in minutes, including daylight saving; +5:30 is 330 minutes,
				// giving h 5 and m 30, printed as +0530 or +05:30. A negative offset prints '-'
				// and then formats its magnitude.
				if(n<0){
					stringBuilder.append('-');
					n=-n;
				}else{
					stringBuilder.append('+');
				}
				
				int h=n/60, m=n%60;
				stringBuilder.append((char)('0'+h/10)).append((char)('0'+h%10));
				if(this.isISO){
					stringBuilder.append(':');
				}
				stringBuilder.append((char)('0'+m/10)).append((char)('0'+m%10));
			}
		}
		
		@Override
		public int len()
		{
			return (this.isGeneral?24:(this.isISO?5:6));
		}
		
	}
	
	private static final class WeekTextFormater implements Formater
	{
		private final String[] weekdays;
		
		public WeekTextFormater(final int size, final DateFormatSymbols symbols)
		{
			super();
			
			String[] weekdays;
			
			// Four or more E give full weekday names, fewer give short ones.
			if(size>3){
				
				weekdays=symbols.getWeekdays();
				//1~7
				if(weekdays==null || weekdays.length<8){
					weekdays=DEF_WEEKDAYS;
				}
			}else{
				
				weekdays=symbols.getShortWeekdays();
				//1~7
				if(weekdays==null || weekdays.length<8){
					weekdays=DEF_SHORT_WEEKDAYS;
				}
			}
			
			this.weekdays=weekdays;
		}
		
		@Override
		public void format(final StringBuilder stringBuilder, Calendar calendar)
		{
			stringBuilder.append(
					this.weekdays[calendar.get(
							Calendar.DAY_OF_WEEK)]);
		}
		
		@Override
		public int len()
		{
			// Uses element 0, the slot left unused by the 1-based DAY_OF_WEEK index.
			return this.weekdays[0].length();
		}
		
		
	}
	
	private static final class AmPmTextFormater implements Formater
	{
		
		private final String[] amPms;
		
		public AmPmTextFormater(final DateFormatSymbols symbols)
		{
			super();
			
			String[] amPms=symbols.getAmPmStrings();
			
			// AM_PM is 0 or 1, so at least two entries are needed.
			if(amPms==null || amPms.length<2){
				//12 hour system
				amPms=DEF_AM_PMS;
			}
			
			this.amPms=amPms;
		}
		
		@Override
		public void format(StringBuilder sb, Calendar calendar)
		{
			//am or pm
			
			sb.append(this.amPms[calendar.get(
					Calendar.AM_PM)]);
		}
		
		@Override
		public int len()
		{
			return this.amPms[0].length();
		}
	}
	
	private static final class EraTextFormater implements Formater
	{
		
		public EraTextFormater()
		{
			super();
		}
		
		@Override
		public void format(StringBuilder sb, Calendar calendar)
		{
			// Always English AD or BC, whatever the locale.
			if(calendar.get(Calendar.ERA)==GregorianCalendar.BC){
				
				sb.append("BC");
			}else{
				
				sb.append("AD");
			}
		}
		
		@Override
		public int len()
		{
			return 2;
		}
	}
	
	private final static class CalendarThreadLocal
			extends ThreadLocal<Calendar>
	{
		
		private final Locale locale;
		private final TimeZone timeZone;
		
		public CalendarThreadLocal(
				Locale locale, TimeZone timeZone)
		{
			this.locale=locale;
			this.timeZone=timeZone;
		}

		/**
		 * Created on a thread's first get, with the formatter's locale and time zone.
		 */
		@Override
		protected Calendar initialValue()
		{
			Calendar calendar
				=Calendar.getInstance(this.locale);
			
			calendar.setTimeZone(this.timeZone);
			
			return calendar;
		}
		
	}

}
