package org.lanremex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterParserTest {
	private final CharacterParser p = CharacterParser.getInstance();

	@Test
	public void chineseNameGivesPinyinInitialsAndWordLengths() {
		assertEquals("zhangsan", p.getStringPinYin("张三"));
		assertEquals("zs", p.getPinyinInitial("张三"));
		assertEquals("5,3", p.getPinyinNumberPerWord("张三"));
		assertEquals("lv", p.getStringPinYin("绿"));
	}

	@Test
	public void otherCharsStandForThemselvesInLowerCase() {
		assertEquals("tom1", p.getStringPinYin("Tom1"));
		assertEquals("tom1", p.getPinyinInitial("Tom1"));
		assertEquals("1,1,1,1", p.getPinyinNumberPerWord("Tom1"));
		assertEquals("a", p.getPinyinInitial("阿"));
	}

	@Test
	public void t9KeepsLength() {
		assertEquals("94264726", p.getT9NumberForString("zhangsan"));
		assertEquals("97", p.getT9NumberForString("zs"));
		assertEquals("2223334445556667777888999901#*", p.getT9NumberForString("abcdefghijklmnopqrstuvwxyz01#*"));
	}

	@Test
	public void matchedNameOfT9SearchFindsTheChars() {
		String name = "张三";
		String py = p.getStringPinYin(name), ini = p.getPinyinInitial(name);
		Contact c = new Contact(1, name, "", "13900139000", "", "", 0, name, py,
				p.getT9NumberForString(py), ini, p.getT9NumberForString(ini), p.getPinyinNumberPerWord(name));
		assertEquals("Z", c.getSortLetter());
		assertEquals(true, c.isT9SearchMatched("726"));
		assertEquals("三", c.getMatchedName("726"));
		assertEquals("张三", c.getMatchedName("97"));
		assertEquals("张三", c.getMatchedName("9426"+"47"));
		assertEquals(true, c.isNormalSearchMatched("zs"));
	}
}
