package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The store's rules that jobs rest on: filters, paths, entries, references, shared tables, TX. */
class MemoryStoreTest {
    private long orgA;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("test_org");
        org.set("number", "A01");
        SaveServiceHelper.save(org);
        orgA = org.getLong("id");
        bill(orgA, "100.50", "A", "2024-01-31", "x", "y");
        bill(orgA, "7", "C", "2024-03-31", "x");
        bill(0L, "3", "C", null);
    }

    private static void bill(long org, String amount, String status, String date, String... items) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("test_bill");
        b.set("org", org);
        b.set("amount", amount);
        b.set("billstatus", status);
        b.set("bizdate", date);
        for (String it : items) {
            DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
            row.set("item", it);
            row.set("qty", 2);
        }
        SaveServiceHelper.save(new DynamicObject[]{b});
    }

    private static int count(QFilter... f) { return QueryServiceHelper.query("test_bill", "id", f).size(); }

    @Test
    void operators() {
        assertEquals(1, count(new QFilter("amount", ">", 50)));
        assertEquals(2, count(new QFilter("amount", "<=", "7")));
        assertEquals(2, count(new QFilter("billstatus", "!=", "A")));
        assertEquals(2, count(new QFilter("billstatus", "in", Arrays.asList("A", "B")).or("amount", "=", 3)));
        assertEquals(1, count(new QFilter("billstatus", "not in", new String[]{"C"})));
        assertEquals(1, count(new QFilter("bizdate", ">=", "2024-02-01")));
        assertEquals(1, count(new QFilter("bizdate", "is null", null)));
        assertEquals(1, count(new QFilter("org", "is null", null)));
        assertEquals(2, count(new QFilter("org.number", "like", "A%")));
        assertEquals(2, count(new QFilter("org.id", "=", orgA), new QFilter("org_id", "=", String.valueOf(orgA))));
        assertEquals(2, count(new QFilter("entryentity.item", "=", "x")));
        QFilter f = new QFilter("amount", ">", 5);
        assertSame(f, f.and("billstatus", "=", "C"));
        assertEquals(1, count(f));
        assertEquals(1, count(QFilter.of("org.id = ? and (amount > ? or billstatus = 'A') and bizdate is not null", orgA, 50)));
        assertEquals(3, count(QFilter.of("1=1")));
    }

    @Test
    void queryRows() {
        DynamicObjectCollection rows = QueryServiceHelper.query("test_bill",
                "id, org.number as orgno, entryentity.item item, entryentity.qty", null, "amount desc, entryentity.item");
        assertEquals(4, rows.size());
        assertEquals("A01", rows.get(0).getString("orgno"));
        assertEquals(Arrays.asList("x", "y", "x", null), rows.stream().map(r -> r.get("item")).toList());
        assertEquals(BigDecimal.ZERO, rows.get(3).getBigDecimal("entryentity.qty"));
        DynamicObjectCollection sums = QueryServiceHelper.query("test_bill", "billstatus, sum(amount) as total", null, "billstatus");
        assertEquals(new BigDecimal("10"), sums.get(1).getBigDecimal("total"));
        DynamicObject one = QueryServiceHelper.queryOne("test_bill", "*", new QFilter[]{new QFilter("billstatus", "=", "A")});
        assertEquals(orgA, one.getLong("org"));
        assertEquals(1, QueryServiceHelper.query("test_bill", "id", new QFilter[]{new QFilter("entryentity.item", "=", "y")}).size());
    }

    @Test
    void objectsAndReferences() {
        DynamicObject b = BusinessDataServiceHelper.load("test_bill", "id", new QFilter[]{new QFilter("billstatus", "=", "A")})[0];
        assertTrue(b.getDataEntityType().getProperty("org") instanceof BasedataProp);
        assertEquals("A01", b.getDynamicObject("org").getString("number"));
        assertEquals("A01", b.getString("org.number"));
        assertEquals(orgA, b.getLong("org_id"));
        assertEquals(new BigDecimal("100.50"), b.getBigDecimal("amount"));
        assertEquals(0, b.getDynamicObjectCollection("nosuchentry").size());
        b.set("amount", 1);
        assertEquals(0, count(new QFilter("amount", "=", 1)), "the store holds a copy");
        SaveServiceHelper.update(b);
        assertEquals(1, count(new QFilter("amount", "=", 1)));
        assertEquals(3, QueryServiceHelper.query("test_bill_view", "amount", null).size(), "shared table");
        assertEquals(1, DeleteServiceHelper.delete("test_bill", new QFilter[]{new QFilter("amount", "=", 1)}));
        assertEquals(2, count());
    }

    @Test
    void transactions() {
        try (TXHandle tx = TX.required()) {
            DeleteServiceHelper.delete("test_bill", new QFilter[0]);
            try (TXHandle inner = TX.required()) {
                inner.markRollback();
            }
            assertEquals(0, count());
        }
        assertEquals(3, count(), "rolled back");
        try (TXHandle tx = TX.required()) {
            DeleteServiceHelper.delete("test_bill", new QFilter[]{new QFilter("amount", "=", 3)});
        }
        List<DynamicObject> left = MemoryStore.rows("test_bill");
        assertEquals(2, left.size(), "committed");
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("test_bill", new QFilter[]{new QFilter("amount", "=", 7)});
            tx.commit();
            DeleteServiceHelper.delete("test_bill", new QFilter[0]);
            tx.markRollback();
        }
        assertEquals(1, count(), "rollback returns to the last commit");
    }
}
