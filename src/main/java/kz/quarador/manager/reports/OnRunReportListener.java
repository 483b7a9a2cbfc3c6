/*
 * Callback through which a parameters view asks its host to run a report over a date range.
 */
package kz.quarador.manager.reports;

public interface OnRunReportListener {
    void runReport(Long dateFrom, Long dateTo);
}
